package com.unity3d.player.a;

import java.security.PublicKey;
import java.security.Signature;

/**
 * One licence request: who is told the verdict, the number it carries and the package it is for.
 * a(PublicKey, ...) checks the service's answer and gives the verdict.
 */
final class g {
   private static final int LICENSED = 0;
   private static final int NOT_LICENSED = 1;
   private static final int LICENSED_OLD_KEY = 2;
   private final i a;
   private final b b;
   private final f c;
   private final int d;
   private final String e;
   private final String f;

   g(i statusReporter, b limiter, f resultListener, int number, String packageName, String versionCode) {
      this.a = statusReporter;
      this.b = limiter;
      this.c = resultListener;
      this.d = number;
      this.e = packageName;
      this.f = versionCode;
   }

   f a() {
      return this.c;
   }

   int b() {
      return this.d;
   }

   String c() {
      return this.e;
   }

   /**
    * An answer counts only when its signed data verifies against the key and carries this
    * request's code, number and package ("code|number|package|versionCode|..."). Error codes and
    * answers that fail a check go to the reporter as not licensed, and the listener is refused.
    */
   void a(PublicKey key, int responseCode, String signedData, String signature) {
      boolean verified = false;
      if (responseCode == LICENSED || responseCode == NOT_LICENSED || responseCode == LICENSED_OLD_KEY) {
         try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(signedData.getBytes("UTF-8"));
            String[] fields = signedData.split("\\|");
            verified = check.verify(com.unity3d.player.b.a.a(signature)) && Integer.parseInt(fields[0]) == responseCode
                  && Integer.parseInt(fields[1]) == this.d && fields[2].equals(this.e);
         } catch (Exception ex) {
            // No data, a bad signature or fields that don't parse
            ;
         }
      }

      if (!verified) {
         this.a.a(NOT_LICENSED, signedData);
         this.c.b();
         return;
      }

      this.a.a(responseCode, signedData);
      if (this.a.a()) {
         this.c.a();
      } else {
         this.c.b();
      }

   }
}
