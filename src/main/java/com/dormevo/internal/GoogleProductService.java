/*
 * Fetches Play price details for SKUs not reported before and sends them to the backend through
 * the pricing session. informBackendOfSkuPrices filters out known SKUs and binds to billing. The
 * connection callback queries details in batches through fetchSkus, sends one update, records the
 * SKUs and unbinds. pricingSession must be assigned before the callback runs. The record of
 * queried SKUs persists across calls and is guarded by synchronizing on the list.
 */
package com.dormevo.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dormevo.internal.protocol.MessageFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class takes care of querying price information for products from Google Play.
 *
 */
public final class GoogleProductService {
    /**
     * SKUs recorded here are removed from later requests; entries are only added, never cleared.
     */
    final ArrayList<String> allreadyQurredSkus = new ArrayList<String>();
    PricingSession pricingSession;
    BillingConnector billingConnector;
    Context context;
    public GoogleProductService(BillingConnector billingConnector, Context context) {
        this.billingConnector = billingConnector;
        this.context = context;
    }
    /**
     * Edits the caller's list in place, and the callback later reads that same list, so it must
     * not change after the call. List.remove drops only the first match, so a duplicate of a known
     * SKU stays in the list.
     */
    public final void informBackendOfSkuPrices(final List<String> newSkuList) {
        synchronized (allreadyQurredSkus) {
            for (String data : allreadyQurredSkus) {
                newSkuList.remove(data);
            }
        }

        // When nothing is new, no bind happens at all.
        if (newSkuList.size() == 0) {
            LogWrapper.info("No new sku to query for prices");
            return;
        }

        final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Do nothing for now.
            }
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // A result of 0 is the OK response, meaning in-app purchases are supported.
                    if (billingService.isBillingSupported(3, context.getPackageName(), "inapp") == 0) {
                        // Query the sku details in batches of at most 20 skus
                        final List<String> allDetails = new ArrayList<String>(newSkuList.size());
                        final List<String> batch = new ArrayList<String>(20);
                        // A full batch is flushed before the next SKU is added, so no batch
                        // exceeds 20. For example, 45 SKUs go out as 20 and 20 inside the loop,
                        // then 5 after it.
                        for (int i = 0; i < newSkuList.size(); i++) {
                            if (batch.size() == 20) {
                                final List<String> batchDetails = fetchSkus(billingService, batch);
                                if (batchDetails != null) allDetails.addAll(batchDetails);
                                batch.clear();
                            }
                            batch.add(newSkuList.get(i));
                        }
                        final List<String> batchDetails = fetchSkus(billingService, batch);
                        if (batchDetails != null) allDetails.addAll(batchDetails);
                        // Sent when the last batch returned details, or when an earlier one did.
                        if (batchDetails != null || !allDetails.isEmpty()) {
                            pricingSession.send(MessageFactory.buildUpdateSkuDetails(allDetails), null);
                        }
                        // Runs even when every batch returned null, so those SKUs are still marked
                        // and not asked again. An exception before this point leaves them unmarked
                        // for a later call.
                        synchronized (allreadyQurredSkus) {
                            for (String sku : newSkuList) {
                                allreadyQurredSkus.add(sku);
                            }
                        }
                    } else LogWrapper.warn("Billing Services are not supported");
                } catch (Exception e) {
                    LogWrapper.error("Unable to fetch sku information", e);
                } finally {
                    // Unbinds after every attempt, failures included, so each bind serves exactly
                    // one round of queries.
                    billingConnector.unbindService(this);
                }
            }
        };
        // BillingServicesNotInstalledException propagates to the caller unchanged.
        billingConnector.bindService(serviceConnection);
    }
    /**
     * Returns Play's DETAILS_LIST, or null when the response lacks it. A short reply logs the
     * missing count: 20 asked and 18 returned logs 2.
     */
    final List<String> fetchSkus(IInAppBillingService billingService, List<String> batch) throws RemoteException {

        // A copy is needed because putStringArrayList takes an ArrayList, and it stays intact when
        // the caller clears batch.
        final ArrayList<String> skus = new ArrayList<String>(batch);
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);
        final List<String> responseList = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus)
                .getStringArrayList("DETAILS_LIST");
        if (responseList != null) {
            if (responseList.size() != batch.size()) {
                LogWrapper.error("Unable to fetch all sku details from the ecosystem, missing: " + (batch.size() - responseList.size()));
            }
        }
        if (responseList != null) {
            if (responseList.size() == 0) {
                LogWrapper.info("No Sku details found from the ecosystem.");
            }
        }
        return responseList;
    }
}
