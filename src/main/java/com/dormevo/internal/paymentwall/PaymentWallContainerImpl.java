/*
 * Looks up payment walls by ad key in a map supplied by the caller; equality and hash code follow
 * the map's contents.
 */
package com.dormevo.internal.paymentwall;

import com.dormevo.api.paymentwall.PaymentWall;
import com.dormevo.api.paymentwall.PaymentWallContainer;

import java.util.Map;

public final class PaymentWallContainerImpl implements PaymentWallContainer {

    /**
     * Holds the given map itself, so changes made through other references show here.
     */
    Map<String,PaymentWall> data;

    public PaymentWallContainerImpl(final Map<String,PaymentWall> data) {
        this.data = data;
    }

    @Override
    public boolean containsKey(final String paymentWallAdKey) {
        return data.containsKey(paymentWallAdKey);
    }

    @Override
    public PaymentWall get(final String paymentWallAdKey) {
        return data.get(paymentWallAdKey);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == this) {
            return true;
        } else if (obj == null || !(obj instanceof PaymentWallContainerImpl)) {
            return false;
        } else {
            // Two containers are equal when their maps hold the same key-to-wall entries, whatever
            // the map classes.
            return data.equals(((PaymentWallContainerImpl) obj).data);
        }
    }
}
