package com.unity3d.player.b;

import android.util.Base64;

/**
 * Base64 decoding of key and signature strings.
 */
public final class a {
   public static byte[] a(String encoded) throws b {
      try {
         return Base64.decode(encoded, Base64.DEFAULT);
      } catch (IllegalArgumentException ex) {
         throw new b(ex);
      }
   }
}
