/*
 * Billing stand-in: the Play Store's in-app billing AIDL interface, with the two calls that the
 * SDK makes. The Play Store's service behind it is the host; on a device without it nothing can
 * be bound. Stub.asInterface hands out a service of this process (the only kind a test can
 * register); a binder of another process is not supported here.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            throw new UnsupportedOperationException("Only an in-process billing service is supported");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
