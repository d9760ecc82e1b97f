/*
 * Reads one slot of a payment wall: labels, the offered merchandise, adjustment merchandise lists,
 * prices and redemption values. Slots order themselves by displayPosition, which PaymentWall
 * relies on to sort its list. Optional fields fall back to empty strings or empty collections.
 * displayPosition, defaultSlot, merchandise, and labels when getBaseAmount is called are read
 * without a default and must be present.
 */
package com.dormevo.api.paymentwall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PaymentWallSlot extends JsonWrapper implements Comparable<PaymentWallSlot>
{

    public PaymentWallSlot(JsonObject data) {
        super(data);
    }

    public String getTitle() {
        return getField("labels.title");
    }

    public String getSubTitle() {
        return getField("labels.subTitle");
    }

    public String getAdjustment() {
        return getField("labels.adjustment");
    }

    public String getBadge() {
        return getField("labels.badge");
    }


    /**
     * A labels object is required even though baseAmount is optional. Each value is read as a
     * string, so {"a":"1.50"} becomes a -> "1.50"; a nested object as a value throws.
     */
    public Map<String,String> getBaseAmount() {
        final JsonObject labels = data.get("labels").getAsJsonObject();
        if (labels.has("baseAmount")) {
            final Set<Map.Entry<String, JsonElement>> allValues = labels.get("baseAmount").getAsJsonObject().entrySet();
            final Map<String, String> map = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> value:allValues){
                map.put(value.getKey(), value.getValue().getAsString());
            }
            return map;
        } else {
            return new HashMap<String, String>();
        }
    }

    /**
     * No default: a missing displayPosition throws, which also breaks compareTo and the sort in
     * PaymentWall.
     */
    public int getDisplayPosition() {
        return data.get("displayPosition").getAsInt();
    }

    public Merchandise getMerchandise() {
        // Builds a new wrapper on each call, over the same nested object.
        return new Merchandise(data.get("merchandise").getAsJsonObject());
    }


    public boolean isDefaultSlot() {
        // Mandatory; a missing defaultSlot throws rather than reading as false.
        return data.get("defaultSlot").getAsBoolean();
    }

    public String getSku() {
        // Reads the sku nested under marketCatalogEntry, not the top-level sku key.
        return getField("marketCatalogEntry.sku");
    }

    public List<Merchandise> getAdjustmentVirtualCurrencyMerchandise() {
        // Optional list: without the key an empty list is returned. Each element must be a JSON
        // object.
        if (data.has("adjustmentVirtualCurrencyMerchandise")) {
            final List<Merchandise> merchandise = new ArrayList<Merchandise>();
            final JsonArray adjustments = data.getAsJsonArray("adjustmentVirtualCurrencyMerchandise");
            for (JsonElement json : adjustments) {
                merchandise.add(new Merchandise(json.getAsJsonObject()));
            }
            return merchandise;
        } else {
            return new ArrayList<Merchandise>();
        }
    }

    public List<Merchandise> getAdjustmentInGameItemMerchandise() {
        // Same handling as the virtual-currency adjustments, but reads
        // adjustmentInGameItemMerchandise.
        if (data.has("adjustmentInGameItemMerchandise")) {
            final List<Merchandise> merchandise = new ArrayList<Merchandise>();
            final JsonArray adjustments = data.getAsJsonArray("adjustmentInGameItemMerchandise");
            for (JsonElement json : adjustments) {
                merchandise.add(new Merchandise(json.getAsJsonObject()));
            }
            return merchandise;
        } else {
            return new ArrayList<Merchandise>();
        }
    }


    public String getBaseCurrencyPrice() {
        return getField("baseCurrencyPrice");
    }

    public String getBaseCurrencyOriginalPrice() {
        return getField("baseCurrencyOriginalPrice");
    }

    public String getOriginalPriceSku() {
        return getField("originalPriceSku");
    }





    public String getExtra() {
        return getField("extra");
    }


    public Map<String,BigDecimal> getRedemptionValue() {
        if (data.has("redemptionValue")) {
            final Set<Map.Entry<String, JsonElement>> allValues = data.get("redemptionValue").getAsJsonObject().entrySet();
            final Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
            for (Map.Entry<String, JsonElement> value:allValues){
                // Parsed as BigDecimal, so "2.50" keeps its exact decimal scale; a non-numeric
                // value throws NumberFormatException.
                map.put(value.getKey(), value.getValue().getAsBigDecimal());
            }
            return map;
        } else {
            return new HashMap<String, BigDecimal>();
        }

    }

    /**
     * Orders by displayPosition alone, so equal positions compare as 0 and keep their input order
     * under the stable Collections.sort. Comparing with < and == avoids the overflow a subtraction
     * could hit with extreme ints.
     */
    @Override
    public int compareTo(PaymentWallSlot another) {
        final int myDisplayPosition = getDisplayPosition();
        final int otherDisplayPosition = another.getDisplayPosition();
        if (myDisplayPosition == otherDisplayPosition)
            return 0;
        else {
            if (myDisplayPosition < otherDisplayPosition)
                return -1;
            else
                return 1;
        }

    }

}
