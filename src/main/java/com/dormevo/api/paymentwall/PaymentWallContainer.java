package com.dormevo.api.paymentwall;

/**
 * The payment walls handed to the game, looked up by paymentWallAdKey.
 */
public interface PaymentWallContainer {
    boolean containsKey(String paymentWallAdKey);

    PaymentWall get(String paymentWallAdKey);
}
