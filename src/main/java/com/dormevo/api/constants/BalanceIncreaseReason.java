package com.dormevo.api.constants;

/**
 * Why a balance went up; the name is sent to the server as the reason.
 */
public enum BalanceIncreaseReason {
    BALANCE_ADJUSTMENT
}
