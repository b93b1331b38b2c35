/*
 * Runs requests against a remote service that is located through an intent action built from the
 * byte table in the static block, with an RSA public key parsed at construction. a(f) answers the
 * listener at once when g.a() is true; otherwise it wraps the listener in a request, binds the
 * service if needed and queues the request. b() sends the queued requests once onServiceConnected
 * supplies the binder, and k tracks each sent request until a(g) removes it, unbinding when k
 * empties. Replies and ten-second timeouts run on a private handler thread, and a() ends both the
 * binding and that thread.
 */
package com.unity3d.player.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public final class e implements ServiceConnection {
   protected static byte[] a_4 = new byte[]{(byte) -99, (byte) -111, (byte) -109, (byte) -46, (byte) -97, (byte) -110, (byte) -100, (byte) -114, (byte) -111, (byte) -105, (byte) -100, (byte) -46, (byte) -118, (byte) -101, (byte) -110, (byte) -100, (byte) -105, (byte) -110, (byte) -103, (byte) -46, (byte) -108, (byte) -105, (byte) -99, (byte) -101, (byte) -110, (byte) -115, (byte) -105, (byte) -110, (byte) -103, (byte) -46, (byte) -73, (byte) -76, (byte) -105, (byte) -99, (byte) -101, (byte) -110, (byte) -115, (byte) -101, (byte) -82, (byte) -101, (byte) -115, (byte) -117, (byte) -108, (byte) -116, (byte) -76, (byte) -105, (byte) -115, (byte) -116, (byte) -101, (byte) -110, (byte) -101, (byte) -114};
   /**
    * Filled once by the static block and read by a(f) as the intent action, so class
    * initialisation always builds it before any request.
    */
   protected static byte[] b;
   private static final SecureRandom c = new SecureRandom();
   /**
    * Requests already sent and awaiting a reply or timeout; when a(g) empties it, the service is
    * unbound.
    */
   final Set k = new HashSet();
   private final Context f_3;
   private final String i;
   /**
    * Requests waiting for the binder: a(f) fills it and b() drains it.
    */
   private final Queue l = new LinkedList();
   private final String j;
   private final i g;
   /**
    * Handler on the thread started in the constructor; timeouts and replies run here, and stop
    * once a() quits its looper.
    */
   Handler h;
   /**
    * Null while unbound; a(f) checks it to decide whether to bind first.
    */
   private d d_2;
   PublicKey e_3;

   public e(Context context, i statusReporter, String publicKeyString) {
      this.f_3 = context;
      this.g = statusReporter;
      // A malformed key throws here, so construction itself fails.
      this.e_3 = a(publicKeyString);
      this.i = this.f_3.getPackageName();
      this.j = a(context, this.i);
      HandlerThread handlerThread = new HandlerThread(this.i);
      handlerThread.start();
      this.h = new Handler(handlerThread.getLooper());
   }

   /**
    * Returns the version code as text, or an empty string when the package is not found.
    */
   private static String a(Context context, String packageName) {
      String versionCode = "";
      try {
         versionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
      } catch (PackageManager.NameNotFoundException ex) {
         ;
      }

      return versionCode;
   }

   /**
    * A missing RSA implementation becomes a RuntimeException; a com.unity3d.player.b.b from the
    * decoding call or an invalid key spec becomes an IllegalArgumentException.
    */
   private static PublicKey a(String publicKeyString) {
      try {
         byte[] keyBytes = com.unity3d.player.b.a.a(publicKeyString);
         return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
      } catch (NoSuchAlgorithmException ex) {
         throw new RuntimeException(ex);
      } catch (com.unity3d.player.b.b ex) {
         throw new IllegalArgumentException(ex);
      } catch (InvalidKeySpecException ex) {
         throw new IllegalArgumentException(ex);
      }
   }

   synchronized void a(g request) {
      this.k.remove(request);
      if (this.k.isEmpty()) {
         this.c();
      }

   }

   // Sends every queued request to the bound service
   private void b() {
      // Every caller holds this object's lock, and d_2 must be set. A request joins k only after
      // the call succeeds; on RemoteException it fails through b(g) and the loop goes on to the
      // next one.
      while (true) {
         g request = (g) this.l.poll();
         if (request == null) {
            return;
         }

         try {
            this.d_2.a(request.b(), request.c(), new e.a(request));
            this.k.add(request);
         } catch (RemoteException ex) {
            this.b(request);
         }
      }
   }

   /**
    * Reports -1 with null data to g, then calls a() on the request's listener if g.a() is now
    * true, otherwise b().
    */
   private synchronized void b(g request) {
      this.g.a(-1, null);
      if (this.g.a()) {
         request.a().a();
      } else {
         request.a().b();
      }

   }

   /**
    * unbindService throws IllegalArgumentException for an unregistered connection, which is
    * ignored; clearing d_2 makes the next a(f) bind again.
    */
   private void c() {
      if (this.d_2 != null) {
         try {
            this.f_3.unbindService(this);
         } catch (IllegalArgumentException ex) {
            ;
         }

         this.d_2 = null;
      }

   }

   public final synchronized void a() {
      this.c();
      this.h.getLooper().quit();
   }

   public final synchronized void a(f resultListener) {
      if (this.g.a()) {
         resultListener.a();
      } else {
         // Each request carries a fresh random int plus the package name and version code.
         g pendingRequest = new g(this.g, new b(), resultListener, c.nextInt(), this.i, this.j);
         if (this.d_2 == null) {
            try {
               Intent service = new Intent(new String(b));
               // Since Lollipop a service binds only by an explicit intent: name the package that serves it
               List found = this.f_3.getPackageManager().queryIntentServices(service, 0);
               // Only the first matching service is used, and && skips bindService when nothing
               // matches.
               boolean bound = !found.isEmpty() && this.f_3.bindService(service.setPackage(((ResolveInfo) found.get(0)).serviceInfo.packageName), this, Context.BIND_AUTO_CREATE);

               if (bound) {
                  // Binding completes asynchronously, so the request waits in l until
                  // onServiceConnected.
                  this.l.offer(pendingRequest);
               } else {
                  // No service found or the bind was refused: the request fails at once.
                  this.b(pendingRequest);
               }
            } catch (SecurityException ex) {
               f.a errorCode = f.a.MISSING_PERMISSION;
            }
         } else {
            this.l.offer(pendingRequest);
            this.b();
         }
      }

   }

   @Override
   public final synchronized void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Sends everything that was queued while binding was in progress.
      this.d_2 = d.a.a(iBinder);
      this.b();
   }

   @Override
   public final synchronized void onServiceDisconnected(ComponentName componentName) {
      // Requests in k stay until their timeouts fire, and the next a(f) binds again.
      this.d_2 = null;
   }

   // Negates the bytes of a_4 and builds b from its first 30 bytes plus the XOR-ed tail
   static {
      byte[] tail = new byte[]{(byte) 54, (byte) 51, (byte) 22, (byte) 28, (byte) 26, (byte) 17, (byte) 12, (byte) 22, (byte) 17, (byte) 24, (byte) 44, (byte) 26, (byte) 13, (byte) 9, (byte) 22, (byte) 28, (byte) 26};
      b = new byte[tail.length + 30];

      for (int index = 0; index < a_4.length; ++index) {
         a_4[index] = (byte) -a_4[index];
         if (index < 30) {
            b[index] = a_4[index];
            if (index < tail.length) {
               b[index + 30] = (byte) (tail[index] ^ 127);
            }
         }
      }

   }

   final class a extends c.a {
      final g b;
      Runnable c;

      public a(g pendingRequest) {
         this.b = pendingRequest;
         a callback = this;
         // Fails the request if the service does not answer within ten seconds
         this.c = new Runnable() {
            @Override
            public final void run() {
               // On timeout the request fails through b(g) and is then removed by a(g), which may
               // unbind.
               callback.outer$0$().b(callback.b);
               callback.outer$0$().a(callback.b);
            }
         };
         e.this.h.postDelayed(this.c, 10000L);
      }

      @Override
      public final void a(int responseCode, String signedData, String signature) {
         // The reply arrives on a binder thread; posting it to h handles it on the same thread as
         // the timeout.
         e.this.h.post(new e$a$2(this, responseCode, signedData, signature));
      }

      final e outer$0$() {
         return e.this;
      }
   }
}
