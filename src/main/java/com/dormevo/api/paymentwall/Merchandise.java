/*
 * Reads one merchandise entry from its JSON object. Text fields come through getField, so absent
 * ones read as empty strings. Nested merchandise arrays are wrapped as further Merchandise
 * objects.
 */
package com.dormevo.api.paymentwall;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Merchandise extends JsonWrapper {

    public Merchandise(JsonObject data) {
        super(data);
    }

    public String getReferenceCode() {
        return getField("referenceCode");
    }

    public String getSku() {
        return getField("sku");
    }

    public String getExtra() {
        return getField("extra");
    }

    /**
     * Only the exact, case-sensitive value "bundle" counts; a missing typeref reads as "" and so
     * gives false.
     */
    public boolean isBundleMerchandise() {
        return "bundle".equals(getField("typeref"));
    }

    public String getShortName() {
        return getField("shortName");
    }

    public String getShortNamePlural() {
        return getField("shortNamePlural");
    }

    /**
     * An absent or unreadable amount is reported as "1", a quantity of one, rather than as the
     * empty string.
     */
    public String getAmount() {
        String value = getField("amount");
        if (value.equals("")){
            value = BigDecimal.ONE.toString();
        }
        return value;
    }

    public String getName() {
        return getField("name");
    }


    /**
     * Each array element must be a JSON object, or getAsJsonObject throws. Without the key an
     * empty mutable list is returned, never null.
     */
    public List<Merchandise> inGameItemMerchandise() {
        if (data.has("inGameItemMerchandise")) {
            final List<Merchandise> list = new ArrayList<Merchandise>();
            for (JsonElement json : data.get("inGameItemMerchandise").getAsJsonArray()) {
                list.add(new Merchandise(json.getAsJsonObject()));
            }
            return list;
        } else {
            return new ArrayList<Merchandise>();
        }
    }


    /**
     * Same shape as inGameItemMerchandise, but reads the virtualCurrencyMerchandise array.
     */
    public List<Merchandise> getVirtualCurrencyMerchandise() {
        if (data.has("virtualCurrencyMerchandise")) {
            final List<Merchandise> list = new ArrayList<Merchandise>();
            for (JsonElement json : data.get("virtualCurrencyMerchandise").getAsJsonArray()) {
                list.add(new Merchandise(json.getAsJsonObject()));
            }
            return list;
        } else {
            return new ArrayList<Merchandise>();
        }
    }
}
