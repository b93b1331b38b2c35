package com.unity3d.player.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The licensing service: checks the licence of a package and answers through the listener, the
 * request's number coming back in the signed data.
 */
public interface d extends IInterface {
   void a(int number, String packageName, c.a listener) throws RemoteException;

   /**
    * Binder side of the service; a() gives the service for a binder: the local one where the
    * binder holds it, else a proxy that transacts.
    */
   abstract class a extends Binder implements d {
      static final String DESCRIPTOR = "com.unity3d.player.a.d";

      public a() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static d a(IBinder binder) {
         IInterface local = binder.queryLocalInterface(DESCRIPTOR);
         return local instanceof d ? (d) local : new b(binder);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
         }
         data.enforceInterface(DESCRIPTOR);
         this.a(data.readInt(), data.readString(), c.a.a(data.readStrongBinder()));
         return true;
      }

      // Proxy that sends the request to the service's binder
      private static final class b implements d {
         private final IBinder a;

         b(IBinder binder) {
            this.a = binder;
         }

         @Override
         public IBinder asBinder() {
            return this.a;
         }

         @Override
         public void a(int number, String packageName, c.a listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(number);
               data.writeString(packageName);
               data.writeStrongBinder(listener.asBinder());
               this.a.transact(FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } finally {
               data.recycle();
            }
         }
      }
   }
}
