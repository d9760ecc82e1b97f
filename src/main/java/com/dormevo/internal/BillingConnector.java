/*
 * Binds a caller's ServiceConnection to the Play Store billing service, but only after checking
 * that some service answers the bind intent. When none does, it throws an unchecked exception. The
 * caller keeps the connection and passes it back to unbindService.
 */
package com.dormevo.internal;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class BillingConnector {
    /**
     * Unchecked, so callers need not declare it; the public constructor supplies the fixed
     * message.
     */
    public final static class BillingServicesNotInstalledException extends RuntimeException {
        public BillingServicesNotInstalledException() {
            this("Google Play billing services not installed on device");
        }
        private BillingServicesNotInstalledException(String message) {
            super(message);
        }
    }

    private final Context context;
    public BillingConnector(Context context) {
        this.context = context;
    }

    public final void bindService(ServiceConnection conn) throws BillingServicesNotInstalledException {
        // Resolves the intent first, so a missing billing service surfaces as an exception instead
        // of a bind that never connects. A null or empty result logs a warning and then throws.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(BillingConnector.createBindIntent(), 0);
        boolean billingServicesInstalled = (services != null) && !services.isEmpty();
        if (!billingServicesInstalled) LogWrapper.warn("No matching services for InAppBillingService");

        if (billingServicesInstalled) {
            context.bindService(BillingConnector.createBindIntent(), conn, Context.BIND_AUTO_CREATE);
        } else {
            throw new BillingServicesNotInstalledException();
        }
    }
    private static Intent createBindIntent() {
        // Setting the package makes the intent explicit, which Android requires for bindService on
        // current releases.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        return serviceIntent;
    }
    public final void unbindService(ServiceConnection conn) {
        context.unbindService(conn);
    }
}
