package com.unity3d.player.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener the licensing service answers through. The binder stub a carries the answer itself
 * (it does not implement c, so that the type name a inside its subclasses stays their own).
 */
public interface c {

   /**
    * Binder side of the listener: a(int, String, String) takes the response code, the signed data
    * and its signature; a(IBinder) gives the listener for a binder another process holds.
    */
   abstract class a extends Binder implements IInterface {
      static final String DESCRIPTOR = "com.unity3d.player.a.c";

      public a() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public abstract void a(int responseCode, String signedData, String signature) throws RemoteException;

      public static a a(IBinder binder) {
         IInterface local = binder.queryLocalInterface(DESCRIPTOR);
         return local instanceof a ? (a) local : new b(binder);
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
         this.a(data.readInt(), data.readString(), data.readString());
         return true;
      }

      // Proxy that sends the answer on to the listener's binder
      private static final class b extends a {
         private final IBinder a;

         b(IBinder binder) {
            this.a = binder;
         }

         @Override
         public IBinder asBinder() {
            return this.a;
         }

         @Override
         public void a(int responseCode, String signedData, String signature) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(responseCode);
               data.writeString(signedData);
               data.writeString(signature);
               this.a.transact(FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } finally {
               data.recycle();
            }
         }
      }
   }
}
