package com.fennotix.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener that a radar service calls back, written in the form aidl generates. It extends
 * IInterface so that the service can keep listeners in a RemoteCallbackList, which keys them by
 * their binder.
 */
public interface RadarCallback extends IInterface {

    void onStart(int code) throws RemoteException;

    /**
     * status is the radar state read from the port: 1 connected, 2 K band, 3 Ka band, 0 nothing.
     */
    void onStatusChanged(int status) throws RemoteException;

    /**
     * Client side: extend this and pass it to RadarRemote.registerCallback.
     */
    public static abstract class Listener extends Binder implements RadarCallback {
        private static final String DESCRIPTOR = "com.fennotix.service.RadarCallback";

        public Listener() {
            // Lets queryLocalInterface find this object, so a service in the same process gets the
            // listener itself.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The listener is its own binder and so its RemoteCallbackList key; unregister must
            // pass the instance that was registered.
            return this;
        }
    }
}
