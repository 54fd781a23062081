package com.fennotix.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the radar services (SerialService), written in the form aidl generates.
 * The service and its clients run in one process, so the binder handed to onServiceConnected is
 * the stub itself and asInterface returns it directly; no calls are marshalled.
 */
public interface RadarRemote extends IInterface {

    /**
     * Adds a listener for radar status changes. Registering the same listener again has no
     * further effect.
     */
    void registerCallback(RadarCallback callback) throws RemoteException;

    void unregisterCallback(RadarCallback callback) throws RemoteException;

    /**
     * Shows the floating icon of the given package; an icon id of 0 selects the primary icon.
     */
    void addIcon(String packageName, int packageIconID) throws RemoteException;

    /**
     * Removes every floating icon.
     */
    void clearIcons() throws RemoteException;

    /**
     * Service side: extend this and return it from onBind.
     */
    public static abstract class RadarRemoteStub extends Binder implements RadarRemote {
        /**
         * The lookup key shared by attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.fennotix.service.RadarRemote";

        public RadarRemoteStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the RadarRemote behind a binder from onServiceConnected, or null for a null
         * binder or one that does not carry this interface (a binder from another process).
         */
        public static RadarRemote asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only an object in this process is returned; a binder from another process gives
            // null, as there is no proxy class here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Also null if the local interface under this descriptor is not a RadarRemote.
            if (iin instanceof RadarRemote) {
                return (RadarRemote) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
