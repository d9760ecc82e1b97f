package com.dormevo.internal.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.protocol.MessageFactory;

import java.util.Locale;
import java.util.Map;

/**
 * Class representing the static payment wall config
 * Properties must match the static pricing file (which uses GSON)
 *
 */
public final class PricingConfigV3 {

    private String defaultLocale;
    private JsonObject paymentWallPackages;
    public String billingCountrySku;

    public PricingConfigV3() {
    }

    /**
     * Throws if billingCountrySku, defaultLocale or paymentWallPackages is absent. Each package
     * must be an object holding a paymentWalls array. Every wall is tagged with origin STATIC.
     */
    public PricingConfigV3(final JsonObject pricingConfig) {
        billingCountrySku = pricingConfig.get("billingCountrySku").getAsString();
        defaultLocale = pricingConfig.get("defaultLocale").getAsString();
        paymentWallPackages = pricingConfig.get("paymentWallPackages").getAsJsonObject();

        for (final Map.Entry<String, JsonElement> packages : paymentWallPackages.entrySet()) {
            final JsonArray paymentWalls = packages.getValue().getAsJsonObject().getAsJsonArray("paymentWalls");

            for (final JsonElement pw : paymentWalls) {
                MessageFactory.appendPaymentWallOrigin(pw.getAsJsonObject(), "STATIC");
            }
        }
    }



    /**
     * Returns the packages for a provided locale
     * If none is found the default package will be provided
     *
     *
     * @param locale
     * @return JsonObject related to the locale
     */
    public JsonObject getPaymentWallPackageForLocale(final String locale) {

        // Falls back to defaultLocale, or to Locale.US ("en_US") when none was set. If that key is
        // absent too, get returns null and getAsJsonObject throws.
        if(paymentWallPackages.has(locale)) {
            return paymentWallPackages.get(locale.toString()).getAsJsonObject();
        } else {
            LogWrapper.error("Unable to find static payment wall for locale: " + locale.toString());
            String defaultLang = Locale.US.toString();
            if (defaultLocale != null) {
                defaultLang = defaultLocale;
            }

            return paymentWallPackages.get(defaultLang).getAsJsonObject();
        }
    }

}
