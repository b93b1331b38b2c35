package com.unity3d.player.b;

/**
 * Thrown when a string is not valid Base64.
 */
public class b extends Exception {
   public b(Throwable cause) {
      super(cause);
   }
}
