/*
 * Holds one Gson instance with default settings, built once when the class loads and shared by
 * every caller.
 */
package com.dormevo.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonMapper {
    private static final Gson mapper;
    static {
        mapper = new GsonBuilder().create();
    }
    public static final Gson getInstance() {
        return GsonMapper.mapper;
    }
}
