/*
 * Creates the dispatcher and registers the standard scrapers in a fixed order, which is the order
 * runScrapers will call them. The two scrapers that depend on optional classes are added only if
 * loading them succeeds. A ClassNotFoundException or NoClassDefFoundError is logged and that
 * scraper is simply left out, so the dispatcher still works without them. Both receive the shared
 * thread pool for their delayed work.
 */
package com.dormevo.internal.scraper;

import android.content.Context;

import com.dormevo.internal.LogWrapper;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ScraperFactory {
    public static ScraperDispatcher createScraperDispatcher(final InfoUtils infoUtils, final String walletKind, final String marketKind,
                                                            final Context context, final BillingCountryPriceScraper billingCountryPriceScraper, final ScheduledThreadPoolExecutor internalSRThreadPool) {
        final ScraperDispatcher dispatcher = new ScraperDispatcher(context);
        dispatcher.registerScraper(new BarometricScraper(context));
        dispatcher.registerScraper(new DeviceScraper(infoUtils, walletKind, marketKind, context));
        dispatcher.registerScraper(new LocaleScraper(infoUtils));
        dispatcher.registerScraper(new IntegrationScraper(context));
        // The billing scraper is built by the caller and registered as given.
        dispatcher.registerScraper(billingCountryPriceScraper);

        try {
            // Loading by name surfaces a missing class or missing dependency here, where it is
            // caught, rather than at construction.
            Class.forName("com.dormevo.internal.scraper.PlayerStatsScraper");
            dispatcher.registerScraper(new PlayerStatsScraper(context, internalSRThreadPool));
        } catch (ClassNotFoundException e) {
            LogWrapper.debug("PlayerStatsScraper class not present " + e.getMessage());
        } catch (NoClassDefFoundError e) {
            LogWrapper.debug("PlayerStatsScraper class not present " + e.getMessage());
        }

        try {
            Class.forName("com.dormevo.internal.scraper.DetectedActivityScraper");
            dispatcher.registerScraper(new DetectedActivityScraper(context, internalSRThreadPool));
        } catch (ClassNotFoundException e) {
            LogWrapper.debug("DetectedActivityScraper class not present " + e.getMessage());
        } catch (NoClassDefFoundError e) {
            LogWrapper.debug("DetectedActivityScraper class not present " + e.getMessage());
        }

        return dispatcher;
    }
}
