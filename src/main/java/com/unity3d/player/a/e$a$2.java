package com.unity3d.player.a;

/**
 * Handles the service's answer on e's handler thread: stops the timeout, checks the answer and
 * reports it, then finishes the request.
 */
final class e$a$2 implements Runnable {
   private final e.a a;
   private final int b;
   private final String c;
   private final String d;

   e$a$2(e.a callback, int responseCode, String signedData, String signature) {
      this.a = callback;
      this.b = responseCode;
      this.c = signedData;
      this.d = signature;
   }

   @Override
   public final void run() {
      e check = this.a.outer$0$();
      check.h.removeCallbacks(this.a.c);
      this.a.b.a(check.e_3, this.b, this.c, this.d);
      check.a(this.a.b);
   }
}
