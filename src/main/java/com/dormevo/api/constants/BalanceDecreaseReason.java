package com.dormevo.api.constants;

/**
 * Why a balance went down; the name is sent to the server as the reason. SPEND expects the name
 * of the awarded item.
 */
public enum BalanceDecreaseReason {
    SPEND,
    BALANCE_ADJUSTMENT
}
