package com.dormevo.internal.paymentwall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dormevo.internal.LogWrapper;

public final class PaymentWallPackageValidator {

    /**
     * An ad is valid only if its paymentWallPackageId matches the given id and its paymentWallKey
     * equals some wall's paymentWallKey, the key that the ad is attached by. Values are compared
     * as JSON elements, so the string "1" does not match the number 1. An empty wall array always
     * gives false.
     */
    public static boolean validatePaymentWallAd(final JsonObject ad, final JsonArray paymentWalls, final String paymentWallPackageId) {

        boolean paymentWallFound = false;

        if (!(ad.has("paymentWallPackageId") && paymentWallPackageId.equals(ad.get("paymentWallPackageId").getAsString()))) {
            LogWrapper.error("Invalid Payment Wall: ad paymentWallPackageId doesn't match paymentWallPackageId");
            return false;
        }

        for (final JsonElement paymentWall : paymentWalls) {

            final JsonObject pw = paymentWall.getAsJsonObject();
            if (ad.get("paymentWallKey").equals(pw.get("paymentWallKey"))) {
                paymentWallFound = true;
                break;
            }
        }
        return paymentWallFound;
    }

}
