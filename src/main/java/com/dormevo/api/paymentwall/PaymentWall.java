/*
 * Exposes a payment wall's JSON: ad texts nested under paymentWallAd, top-level keys, signing
 * fields and a slot list sorted for display. Text getters use getField, so missing values read as
 * empty strings. The slot list and the default position read the JSON directly.
 */
package com.dormevo.api.paymentwall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentWall extends JsonWrapper {
    public PaymentWall(JsonObject data) {
        super(data);
    }

    public String getPaymentWallHeading() {
        return getField("paymentWallAd.paymentWallHeading");
    }

    public String getShortTitle() {
        return getField("paymentWallAd.shortTitle");
    }

    public String getLongTitle() {
        return getField("paymentWallAd.longTitle");
    }

    public String getCurrencyTitle() {
        return getField("paymentWallAd.currencyTitle");
    }

    public String getCallToAction() {
        return getField("paymentWallAd.callToAction");
    }

    public String getAdExtra() {
        return getField("paymentWallAd.extra");
    }

    public String getPaymentWallKey() {
        return getField("paymentWallKey");
    }

    public String getPaymentWallAdKey() {
        return getField("paymentWallAd.paymentWallAdKey");
    }

    public String getLocale() {
        return getField("paymentWallAd.locale");
    }

    public String getKind() {
        return getField("paymentWallAd.kind");
    }

    public String getUrgency() {
        return getField("paymentWallAd.urgency");
    }

    public String getPaymentWallId() {
        return getField("paymentWallId");
    }

    public int getDefaultSlotPosition() {
        // Defaults to 0 when the key is absent; a present but non-numeric value makes getAsInt
        // throw.
        return (data.has("defaultSlotPosition")) ? data.get("defaultSlotPosition").getAsInt() : 0;
    }

    public List<PaymentWallSlot> getPaymentWallSlots() {
        // The paymentWallSlots array must be present, or slotsData is null and the size call below
        // throws.
        final JsonArray slotsData = data.getAsJsonArray("paymentWallSlots");

        final List<PaymentWallSlot> returnArray = new ArrayList<PaymentWallSlot>(slotsData.size());
        for (JsonElement json : slotsData) {
            final PaymentWallSlot slot = new PaymentWallSlot(json.getAsJsonObject());
            returnArray.add(slot);
        }
        // Sorted ascending by displayPosition through PaymentWallSlot.compareTo, so every slot
        // needs that field or the sort throws. For example, positions 3, 1, 2 come back as 1, 2,
        // 3.
        Collections.sort(returnArray);
        return returnArray;
    }

    public String getSignedJson() {
        return getField("signedJson");
    }

    public String getSignature() {
        return getField("signature");
    }

    public String getExtra() {
        return getField("extra");
    }

    /**
     * A missing origin reads as "UNKNOWN" instead of the empty string the other getters return.
     */
    public String getOrigin() {
        String origin = getField("origin");
        if (origin.equals("")){
            origin = "UNKNOWN";
        }
        return origin;
    }

}
