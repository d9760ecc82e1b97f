/*
 * Copies integration details saved in the "PluginPrefs" shared preferences into a JsonObject
 * stored as results.integrationInfo. scrape asks getPrefsValue for eight fixed keys, and each
 * lookup opens the preferences through the context again. A key that was never written, or
 * unavailable preferences, yields the string "UNKNOWN", so the object always carries all eight
 * fields.
 */
package com.dormevo.internal.scraper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.dormevo.internal.LogWrapper;

public final class IntegrationScraper implements Scraper {

    /**
     * Used only to reach the shared preferences file.
     */
    private Context context;

    public IntegrationScraper(Context context) {
        LogWrapper.debug("IntegrationScraper now exists");
        this.context = context;
    }

    @Override
    public final void scrape(ScraperResults results) {
        LogWrapper.debug("IntegrationScraper is scraping");

        LogWrapper.debug("Integration Information changed");
        JsonObject integrationInfo = new JsonObject();
        integrationInfo.addProperty("gameEngineName", getPrefsValue("gameEngineName"));
        integrationInfo.addProperty("gameEngineVersion", getPrefsValue("gameEngineVersion"));
        integrationInfo.addProperty("pluginVersion", getPrefsValue("pluginVersion"));
        integrationInfo.addProperty("sdkVersion", getPrefsValue("sdkVersion"));
        integrationInfo.addProperty("gameVersionName", getPrefsValue("gameVersionName"));
        integrationInfo.addProperty("gameVersionCode", getPrefsValue("gameVersionCode"));
        integrationInfo.addProperty("gamePackageName", getPrefsValue("gamePackageName"));
        integrationInfo.addProperty("gameOS", getPrefsValue("gameOS"));

        results.integrationInfo = integrationInfo;
    }

    private String getPrefsValue(String key) {
        String result;
        // Opens the app-private preferences; a null result is treated as unavailable, and each key
        // then yields "UNKNOWN".
        SharedPreferences preferences = context.getSharedPreferences("PluginPrefs", Context.MODE_PRIVATE);
        if (preferences == null) {
            LogWrapper.debug("Plugin Shared Prefs not available");
            result = "UNKNOWN";
        } else {
            // The value is read twice, once for the log line and once for the result, both with
            // the same "UNKNOWN" default.
            LogWrapper.debug("SharedPrefs has " +  key + ": " + preferences.getString(key, "UNKNOWN"));
            result = preferences.getString(key, "UNKNOWN");
        }
        return result;
    }

}
