package com.dormevo.api;

/**
 * Handed in by the game through DormeVo.setAdListener; told whenever the current payment walls
 * change.
 */
public interface PaymentWallAdListener {
    void currentAdsChanged();
}
