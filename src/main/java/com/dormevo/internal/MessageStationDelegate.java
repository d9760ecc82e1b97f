package com.dormevo.internal;

import com.google.gson.JsonObject;

/**
 * Receives each message of a successful server response, in order.
 */
public interface MessageStationDelegate {
    void processMessage(JsonObject serverMessage);
}
