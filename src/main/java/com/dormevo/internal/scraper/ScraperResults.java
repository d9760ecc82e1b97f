/*
 * Collects what the scrapers gather in one run. The batch payload embeds the same scraperErrors
 * array, so errors added later, through addError or directly, appear in the payload.
 */
package com.dormevo.internal.scraper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class ScraperResults {

    public JsonObject deviceInfo;
    public JsonObject integrationInfo;
    public JsonObject localeInfo;
    public JsonArray subscriptions;
    public final JsonObject batchScraperPayload = new JsonObject();
    public final JsonArray scraperErrors = new JsonArray();

    ScraperResults() {
        this.batchScraperPayload.add("scraperErrors", this.scraperErrors);
    }

    final void addError(final String error) {
        this.scraperErrors.add(new JsonPrimitive(error));
    }
}
