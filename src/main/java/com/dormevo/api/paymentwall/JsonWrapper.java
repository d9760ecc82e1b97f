/*
 * Gives subclasses read-only access to a parsed Gson JsonObject through getField. Two wrappers are
 * equal when they are the same class over equal JSON.
 */
package com.dormevo.api.paymentwall;

import com.google.gson.JsonObject;

public abstract class JsonWrapper {
    protected final JsonObject data;

    public JsonWrapper(JsonObject data) {
        this.data = data;
    }


    /**
     * Walks a dot-separated path: "paymentWallAd.locale" reads data.paymentWallAd.locale. Any
     * exception along the way, such as a missing key or a step that is not an object, is swallowed
     * and the empty string is returned.
     */
    public String getField(String field) {
        String value = "";
        try {
            String[] keys = field.split("\\.");
            JsonObject currentNode = data;
            int length = keys.length;
            for (int i = 0; i < length - 1; i++) {
                currentNode = currentNode.get(keys[i]).getAsJsonObject();
            }
            value = currentNode.get(keys[length - 1]).getAsString();
        }
        catch (Exception ex){

        }
        return value;
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final JsonWrapper that = (JsonWrapper) o;

        return data.equals(that.data);
    }
}
