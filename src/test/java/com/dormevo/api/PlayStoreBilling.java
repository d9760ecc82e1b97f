/*
 * Stands in for the Play Store billing service so tests can run with a billing service on the
 * device. install registers a resolve entry and binds the billing intent to this stub; the SKU
 * details come from the map filled by addSku, and each getSkuDetails call records its SKU list.
 * The fields are synchronized or volatile because a test may change or read them on another thread
 * while the service answers.
 */
package com.dormevo.api;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Play Store's billing service on the test device: knows the details of some SKUs and
 * records each query.
 */
public final class PlayStoreBilling extends IInAppBillingService.Stub {
    /**
     * Returned as is by isBillingSupported, so a test can set another code.
     */
    public volatile int billingSupported = 0;
    /**
     * Maps each SKU to the JSON string that addSku built for it.
     */
    public final Map<String, String> details = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Each entry is a copy of the SKU list of one getSkuDetails call, in call order.
     */
    public final List<List<String>> queries = Collections.synchronizedList(new ArrayList<List<String>>());
    /** Queries after this many are answered without a details list. */
    public volatile int queriesWithDetails = Integer.MAX_VALUE;

    /** Registers the service with the device, answering the bind intent of the Play Store. */
    public static PlayStoreBilling install(Application app) {
        PlayStoreBilling service = new PlayStoreBilling();
        // Registers a resolve entry for the Play Store's bind intent so it resolves, and makes
        // binding to it return this stub.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service);
        return service;
    }

    /**
     * Builds the details JSON with the field names the Play Store uses, such as
     * price_amount_micros.
     */
    public void addSku(String sku, String price, String currency, long micros, String title) {
        JsonObject json = new JsonObject();
        json.addProperty("productId", sku);
        json.addProperty("price", price);
        json.addProperty("price_currency_code", currency);
        json.addProperty("price_amount_micros", micros);
        json.addProperty("title", title);
        details.put(sku, json.toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return billingSupported;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        // The query is recorded before the limit check, so a query over the limit is still
        // counted; with queriesWithDetails at 1 the second query gets an empty Bundle with no
        // DETAILS_LIST.
        queries.add(new ArrayList<String>(skus));
        if (queries.size() > queriesWithDetails) {
            return new Bundle();
        }
        ArrayList<String> found = new ArrayList<String>();
        // SKUs without details are skipped, so the list can be shorter than the request, or empty.
        for (String sku : skus) {
            if (details.containsKey(sku)) {
                found.add(details.get(sku));
            }
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", found);
        return answer;
    }
}
