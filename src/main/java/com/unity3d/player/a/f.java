package com.unity3d.player.a;

/**
 * Listener told the verdict of a licence check: a() when allowed, b() when not.
 */
public interface f {
   void a();

   void b();

   /**
    * Reasons the check itself could not run.
    */
   enum a {
      MISSING_PERMISSION
   }
}
