package com.unity3d.player.a;

/**
 * Status reporter: keeps what the licensing service answered and decides whether access is
 * allowed. A response code of -1 means no answer could be had.
 */
public interface i {
   void a(int responseCode, String signedData);

   boolean a();
}
