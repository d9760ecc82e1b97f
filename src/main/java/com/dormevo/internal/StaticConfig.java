/*
 * Reads a default.json stream into memory, checks the V3 section for the fields pricing needs, and
 * builds a PricingConfigV3 from that section. Any check that fails throws a RuntimeException, as
 * does an IOException while reading.
 */
package com.dormevo.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dormevo.internal.config.PricingConfigV3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Loads the pricing configuration from a default.json stream.
 */
public class StaticConfig {

    /**
     * Shared parser used for all configurations
     */
    private static final JsonParser parser = new JsonParser();

    /**
     * Holds the locale of the most recent retrievePricingConfig call; it is written there and not
     * read anywhere in this class.
     */
    private static Locale locale;

    //serves as a singleton utility class
    private StaticConfig() { }

    /**
     * Load the pricingConfiguration from a InputStream holding the contents of a default.json file.
     *
     * @throws RuntimeException if the pricing configuration cannot be read or is invalid
     */
    public static PricingConfigV3 retrievePricingConfig(final InputStream inputStream, Locale locale) {
        StaticConfig.locale = locale;
        try {
            // Copies the whole stream into memory in 1 KB chunks before parsing.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, length);
            }
            // The caller's stream is closed here, after a successful read.
            inputStream.close();
            final String configurationString = stream.toString("UTF-8");
            stream.close();
            final JsonObject configJson = parser.parse(configurationString).getAsJsonObject();
            // Checks run in order: V3 section, then paymentWallPackages, then defaultLocale, then
            // a matching package entry; the first one missing decides the exception message.
            if(configJson.has("V3")) {
                JsonObject providerJson = configJson.get("V3").getAsJsonObject();
                if(providerJson.has("paymentWallPackages")) {
                    if(providerJson.has("defaultLocale")) {
                        final JsonObject packages = providerJson.get("paymentWallPackages").getAsJsonObject();
                        String defaultLocaleStr = providerJson.get("defaultLocale").getAsString();
                        // Either locale key is enough; for example, packages keyed only by the
                        // default locale pass even when the given locale, such as en_US, has no
                        // entry.
                        if( packages.has(locale.toString()) || packages.has(defaultLocaleStr) ) {
                            return new PricingConfigV3(providerJson);
                        } else {
                            throw new RuntimeException("Invalid locale default.json missing default locale");
                        }
                    } else {
                        throw new RuntimeException("Invalid default.json missing defaultLocale");
                    }
                } else {
                    throw new RuntimeException("Invalid default.json missing packages");
                }
            } else {
                throw new RuntimeException("Invalid default.json unknown version");
            }
        } catch (IOException e) {
            LogWrapper.error("IOException loading default.json", e);
            // The IOException is logged, then rethrown wrapped in a RuntimeException, matching the
            // documented contract.
            throw new RuntimeException(e);
        }
    }
}
