/*
 * Stand-in for the store's licensing service that e binds: a plain Service whose binder answers
 * every request as not licensed (code 1), with no signed data. It never says licensed.
 */
package com.unity3d.player.a;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class LicenceServiceStandIn extends Service {

    private static final int NOT_LICENSED = 1;

    private final d.a binder = new d.a() {
        @Override
        public void a(int number, String packageName, c.a listener) throws RemoteException {
            listener.a(NOT_LICENSED, null, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
