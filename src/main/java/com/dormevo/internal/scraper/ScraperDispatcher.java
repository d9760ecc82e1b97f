/*
 * Holds the registered scrapers and runs them in two phases. runScrapers builds one ScraperResults
 * and fills its batch payload with common fields: a fixed clientSha string, the new-user flag,
 * locale, lifetime value, the Play Services and app versions and the ad-tracking flag. It then
 * lets each scraper add to it in registration order, turning any thrown exception into a
 * stack-trace entry in the error list. runBackgroundScrapers later passes a pricing session and
 * user id to each BackgroundScraper and ignores their failures.
 */
package com.dormevo.internal.scraper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonPrimitive;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.PricingSession;
import com.dormevo.internal.protocol.MessageFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ScraperDispatcher {
    private final Context context;
    /**
     * Registration order is the order in which both run methods visit the scrapers.
     */
    private final List<Scraper> scraperList;

    public ScraperDispatcher(final Context context) {
        this.context = context;
        this.scraperList = new ArrayList<Scraper>();
    }

    final void registerScraper(final Scraper scraper) {
        scraperList.add(scraper);
    }

    public final ScraperResults runScrapers(final boolean isNewUser, final Locale uiLocale, final Float rmtLifetimeValue) {

        LogWrapper.debug("Running scrapers");

        ScraperResults scraperResults = new ScraperResults();

        scraperResults.batchScraperPayload.addProperty("clientSha", "2cc49a2076cea54188c73a0a973285f7b99a9b81");
        scraperResults.batchScraperPayload.addProperty("newUser", isNewUser);
        scraperResults.batchScraperPayload.addProperty("uiLocale", MessageFactory.encodeLocale(uiLocale));
        scraperResults.batchScraperPayload.addProperty("rmtLifetimeValue", rmtLifetimeValue);

        // Get Google Play Services version.
        try {
            // A missing Play Services package only records an error; the remaining fields are
            // still gathered.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            scraperResults.batchScraperPayload.addProperty("playServicesVersion", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            scraperResults.addError("Google Play Services package not found");
            LogWrapper.debug("Google Play Services package not found");
        }

        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            scraperResults.batchScraperPayload.addProperty("versionName", packageInfo.versionName);
            scraperResults.batchScraperPayload.addProperty("versionCode", packageInfo.versionCode);
        } catch (Exception ex) {
            LogWrapper.error("Unable to retrieve game version information");
        }

        // AdvertisingIdClient may be missing when Play Services isn't bundled with the app.
        try {
            // Probing the class first lets a missing ads library be recorded as an error instead
            // of failing on the call below.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // getAdvertisingIdInfo blocks and must not be called on the main thread, so
            // runScrapers has to run off the main thread.
            AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // adTracking is the inverse of the limit flag: true means ad tracking is not limited.
            scraperResults.batchScraperPayload.addProperty("adTracking", !advertisingInfo.isLimitAdTrackingEnabled());
        } catch (ClassNotFoundException e) {
            scraperResults.addError("GoogleSettingsScraper class AdvertisingIdClient not present " + e.getMessage());
        } catch (NoClassDefFoundError e) {
            scraperResults.addError("GoogleSettingsScraper class AdvertisingIdClient not present " + e.getMessage());
        } catch (Exception ex) {
            scraperResults.addError("Error getting the advertisingTrackingLimit status " + ex.getMessage());
        }

        for (final Scraper scraper : this.scraperList) {
            // A scraper that throws does not stop the ones after it; its full stack trace is
            // stored as a single error string.
            try {
                scraper.scrape(scraperResults);
            } catch (Exception e) {
                LogWrapper.warn("Scraper exception message: " + e.getMessage());
                LogWrapper.debug("Scraper exception");

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);

                scraperResults.scraperErrors.add(new JsonPrimitive(sw.toString()));
            }
        }

        return scraperResults;
    }

    public final void runBackgroundScrapers(PricingSession pricingSession, String userId) {

        for (final Scraper scraper : this.scraperList) {
            try {
                // Scrapers that are not BackgroundScraper instances are skipped, and exceptions
                // are swallowed so one failure does not stop the rest.
                if (scraper instanceof BackgroundScraper) {
                    ((BackgroundScraper) scraper).withPricingSession(pricingSession, userId);
                }
            } catch (Exception e) {
                //Background Scrapers's errors are not sent.
            }
        }
    }
}
