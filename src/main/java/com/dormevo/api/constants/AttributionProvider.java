package com.dormevo.api.constants;

/**
 * Source of the attribution data; the name is sent to the server.
 */
public enum AttributionProvider {
    PELLATO
}
