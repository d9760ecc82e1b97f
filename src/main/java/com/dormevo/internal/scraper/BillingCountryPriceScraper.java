/*
 * Reads the Google Play in-app listing for one configured SKU and copies its price, micros amount,
 * currency code and title into the scrape payload. On the first scrape that needs it, scrape binds
 * through the BillingConnector and waits up to one second on a latch that EcosystemQueryService
 * releases when the binder arrives. readBillingCountrySkuPrice then stores the matching SKU's raw
 * JSON in billingCountrySkuDetails. Later scrapes skip binding and parse that cached JSON.
 */
package com.dormevo.internal.scraper;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dormevo.internal.BillingConnector;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.config.PricingConfigV3;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingCountryPriceScraper implements Scraper {

    private final Context context;
    private final BillingConnector connector;
    /**
     * Taken from the pricing config at construction; when it is null, every scrape only logs an
     * error and adds nothing.
     */
    final String billingCountrySku;
    /**
     * Raw JSON of the matching SKU, cached for the scraper's lifetime once
     * readBillingCountrySkuPrice finds it; null until then.
     */
    String billingCountrySkuDetails;

    public BillingCountryPriceScraper(PricingConfigV3 pricingConfig, Context context, BillingConnector connector) {
        this.context = context;
        this.billingCountrySku = pricingConfig.billingCountrySku;
        this.connector = connector;
    }

    @Override
    public final void scrape(ScraperResults scraperResults) {

        if (billingCountrySku == null) {
            LogWrapper.error("BillingCountryPriceScraper: Undefined billingCountrySku in default.json");
            return;
        }

        // Play is queried only while nothing is cached; after one successful read, later scrapes
        // reuse the stored JSON.
        if (billingCountrySkuDetails == null) {

            EcosystemQueryService connection = null;

            try {
                CountDownLatch latch = new CountDownLatch(1);
                connection = new EcosystemQueryService(latch);
                connector.bindService(connection);
                // The await result is not checked, so after at most one second the code continues
                // with whatever binder the connection holds.
                latch.await(1, TimeUnit.SECONDS);

                IInAppBillingService inAppBillingService = IInAppBillingService.Stub.asInterface(connection.bindingService);
                readBillingCountrySkuPrice(context, inAppBillingService);

            } catch (Exception e) {
                // Any exception while binding or querying is reported as this timeout error and
                // ends the scrape without price fields.
                scraperResults.addError("Timeout while querying for billingCountryScraper");
                LogWrapper.error("Timeout while querying for billingCountryScraper");
                return;
            } finally {
                // Runs on every path out of the try, including the early return above.
                connector.unbindService(connection);
            }
        }
        try {
            // If the query stored nothing (billing unsupported or no matching SKU),
            // billingCountrySkuDetails is still null, parsing throws and the scrape reports the
            // Billing Sku error instead.
            JSONObject skuJSON = new JSONObject(billingCountrySkuDetails);

            String readBillingCountrySkuPrice = skuJSON.getString("price");
            // Kept as a string; Play gives micros as the price times one million, so 1.99 appears
            // as 1990000.
            String readBillingCountrySkuPriceMicros = skuJSON.getString("price_amount_micros");
            String readBillingCountrySkuCurrencyCode = skuJSON.getString("price_currency_code");
            String readBillingCountrySkuCountryTitle = skuJSON.getString("title");

            LogWrapper.debug("readBillingCountrySkuPrice=" + readBillingCountrySkuPrice
                            + ", readBillingCountrySkuPriceMicros=" + readBillingCountrySkuPriceMicros
                            + ", readBillingCountrySkuCurrencyCode=" + readBillingCountrySkuCurrencyCode
                            + ", readBillingCountrySkuCountryTitle=" + readBillingCountrySkuCountryTitle
            );

            scraperResults.batchScraperPayload.addProperty("billingCountryPrice", readBillingCountrySkuPrice);
            scraperResults.batchScraperPayload.addProperty("billingCountryCurrencyCode", readBillingCountrySkuCurrencyCode);
            scraperResults.batchScraperPayload.addProperty("billingCountryTitle", readBillingCountrySkuCountryTitle);
            scraperResults.batchScraperPayload.addProperty("billingCountryPriceMicros", readBillingCountrySkuPriceMicros);

        } catch (Exception e) {
            scraperResults.addError("Unable to add Billing Sku Info");
            LogWrapper.error("Unable to add Billing Sku Info", e);
        }
    }

    /**
     * Holds the binder delivered after the bind started in scrape and counts the latch down so the
     * waiting thread can continue.
     */
    private final class EcosystemQueryService implements ServiceConnection {

        CountDownLatch countDownLatch;
        IBinder bindingService;

        EcosystemQueryService(CountDownLatch countDownLatch) {
            this.countDownLatch = countDownLatch;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            bindingService = service;
            countDownLatch.countDown();
        }
    }

    /**
     * Asks Play's version 3 in-app API about the single configured SKU; failures are only logged
     * and leave billingCountrySkuDetails unchanged.
     */
    private void readBillingCountrySkuPrice(Context context, IInAppBillingService mService) throws RemoteException {
        try {

            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(billingCountrySku);

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST",
                    skuList);

            Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(),
                    "inapp", querySkus);
            ArrayList<String> responseList
                    = skuDetails.getStringArrayList("DETAILS_LIST");

            // Support is checked after the details request, and the details are used only when
            // this returns 0, the Play billing OK code.
            int playBillingResponseCode = mService.isBillingSupported(3, context.getPackageName(), "inapp");
            if (playBillingResponseCode != 0) {
                LogWrapper.warn("InAppBillingServices not supported");
            } else if (responseList != null) {
                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        // Entries with another productId are logged and skipped; if several
                        // entries match, the last one is kept.
                        if (null != sku && sku.equals(billingCountrySku)) {
                            this.billingCountrySkuDetails = thisResponse;
                        } else {
                            LogWrapper.error("readBillingCountrySkuPrice sku not valid " + sku);
                        }
                    } catch (JSONException e) {
                        LogWrapper.error("Bad JSON when reading billingCountrySku from Google Play", e);
                    }
                }
            } else {
                LogWrapper.error("readBillingCountrySkuPrice skuDetails doesn't contain details_list");
            }
        } catch (RemoteException e) {
            LogWrapper.error("Can't read billingCountrySku from Google Play", e);
        }
    }
}
