/*
 * Builds and sends the session start message as a Runnable. It runs the scrapers with the
 * builder's new-user flag, UI locale and lifetime value, then folds their result sections into one
 * payload. That payload is wrapped with the builder's tags and key values into a session start
 * command and sent through sendSessionStart, which also releases any messages buffered before it.
 * Background scrapers start only after that send.
 */
package com.dormevo.internal;

import com.google.gson.JsonObject;
import com.dormevo.api.SessionConfigurationBuilder;
import com.dormevo.internal.protocol.MessageFactory;
import com.dormevo.internal.scraper.ScraperResults;

public final class SessionStartTask implements Runnable {
    final PricingSession pricingSession;

    final PricingSession outer;

    final SessionConfigurationBuilder configuration;

    public SessionStartTask(PricingSession outer, PricingSession pricingSession, SessionConfigurationBuilder configuration) {
        this.outer = outer;
        this.pricingSession = pricingSession;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        LogWrapper.debug("Starting Session: " + this.pricingSession);
        ScraperResults results = outer.scraperDispatcher.runScrapers(this.configuration.isNewUser(), this.configuration.getUiLocale(), this.configuration.getRmtLifetimeValue());


        results.batchScraperPayload.add("deviceInfo", results.deviceInfo);
        results.batchScraperPayload.add("localeInfo", results.localeInfo);
        results.batchScraperPayload.add("integrationInfo", results.integrationInfo);
        results.batchScraperPayload.add("scraperErrors", results.scraperErrors);
        results.batchScraperPayload.add("subscriptions", results.subscriptions);


        JsonObject payload = results.batchScraperPayload;
        JsonObject startMessage = MessageFactory.buildSessionStartCommand(payload, this.configuration.getTags(), this.configuration.getKeyValues());

        // Sending this releases every message queued in the session's buffer before the start.
        outer.sendSessionStart(startMessage, outer.lifecycleId);

        outer.scraperDispatcher.runBackgroundScrapers(this.pricingSession, outer.userId);
    }
}
