/*
 * Fetches Google Play Games player statistics for the running app and sends them as an event
 * through a pricing session. scrape builds a GoogleApiClient, connects with a short blocking
 * timeout and loads the stats into fields shared with the callbacks. On some failures it registers
 * itself for connection callbacks and schedules delayed reconnects on the shared thread pool, so
 * onConnected can reload the stats later. withPricingSession sends any stored stats, and
 * createPlayerStatsEvent reads the known stats directly and every other get-prefixed getter of
 * PlayerStats by reflection.
 */
package com.dormevo.internal.scraper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.google.gson.JsonObject;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.PricingSession;
import com.dormevo.internal.protocol.MessageFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlayerStatsScraper extends BackgroundScraper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Rebuilt on every scrape call and used later by onConnected's callback and by the scheduled
     * reconnect task.
     */
    GoogleApiClient mGoogleApiClient;
    private final Context context;
    PlayerStats playerStats;
    /**
     * True when the last load returned status code 3 and its stats were kept anyway; it travels
     * with the event as its isStale flag.
     */
    boolean isStalePlayerStatsData;
    private final ScheduledThreadPoolExecutor internalSRThreadPool;
    /**
     * Counts down with each scheduled reconnect and is never reset, so at most five reconnects are
     * scheduled over this object's lifetime.
     */
    private int maxRetryAttempts;
    private long retryDelay; //In milliseconds
    /**
     * Serves as the timeout for both the blocking connect and the stats await, so scrape can block
     * its caller for roughly 1000 ms in total.
     */
    private long initialWait; //In milliseconds

    PlayerStatsScraper(Context context, ScheduledThreadPoolExecutor internalSRThreadPool) {
        this.context = context;
        this.internalSRThreadPool = internalSRThreadPool;
        this.initialWait = 500;
        this.retryDelay = 5000;
        this.maxRetryAttempts = 5;
    }

    @Override
    public final void scrape(final ScraperResults scraperResults) {
        try {

            // Throws ClassNotFoundException when the Play Services library is absent, which the
            // catch below records as an error instead of letting it escape.
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");

            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // If the manifest has no meta-data bundle, metaData is null and this call throws the
            // NullPointerException caught below.
            String appIdValue = ai.metaData.getString("com.google.android.gms.games.APP_ID");

            if (appIdValue == null) {
                scraperResults.addError("PlayerStatsScraper: AndroidManifest not properly configured");
                LogWrapper.debug("PlayerStatsScraper: AndroidManifest not properly configured");
            } else {
                // Only the failure listener is attached here; connection callbacks are registered
                // after a failed attempt, so onConnected is meant for the later reconnects.
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addOnConnectionFailedListener(this)
                        .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();

                ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(this.initialWait, TimeUnit.MILLISECONDS);

                if (connectionResult.isSuccess()) {
                    //connected successfully
                    PendingResult<Stats.LoadPlayerStatsResult> pendingResult = Games.Stats.loadPlayerStats(mGoogleApiClient, false /* forceReload */);
                    // Waits at most initialWait for the stats; forceReload is false.
                    Stats.LoadPlayerStatsResult loadPlayerStatsResult = pendingResult.await(this.initialWait, TimeUnit.MILLISECONDS);

                    if (loadPlayerStatsResult.getStatus().isSuccess()) {
                        playerStats = loadPlayerStatsResult.getPlayerStats();
                        isStalePlayerStatsData = false;
                    } else if (loadPlayerStatsResult.getStatus().getStatusCode() == 3) {
                        playerStats = loadPlayerStatsResult.getPlayerStats();
                        isStalePlayerStatsData = true;
                    } else {
                        // Any other status records the error and schedules a reconnect, whose
                        // onConnected reloads the stats asynchronously.
                        scraperResults.addError("PlayerStatsScraper got " + loadPlayerStatsResult.getStatus().toString());
                        mGoogleApiClient.registerConnectionCallbacks(this);
                        scheduleClientConnect();
                    }

                    // Disconnects after all three branches; a scheduled reconnect calls connect
                    // again on the same client later.
                    mGoogleApiClient.disconnect();
                } else {
                    scraperResults.addError("PlayerStatsScraper Blocking connect failed with code: " + connectionResult.getErrorCode());
                    mGoogleApiClient.registerConnectionCallbacks(this);
                    // From this path only error code 14 schedules a retry; other failed connects
                    // just record the error.
                    if (connectionResult.getErrorCode() == 14) {
                        scheduleClientConnect();
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            scraperResults.addError("PlayerStatsScraper " + e.getMessage());
            LogWrapper.debug("Google Play Services library not present " + e.getMessage());
        } catch (NoClassDefFoundError e) {
            // Linkage errors such as this one and IncompatibleClassChangeError are Errors, not
            // Exceptions, so they need their own catches to keep a missing or mismatched Play
            // Services library from escaping scrape.
            scraperResults.addError("PlayerStatsScraper " + e.getMessage());
            LogWrapper.debug("Google Play Services library not present " + e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            scraperResults.addError("PlayerStatsScraper " + e.getMessage());
            LogWrapper.debug("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            scraperResults.addError("PlayerStatsScraper " + e.getMessage());
            LogWrapper.debug("Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (IncompatibleClassChangeError e) {
            scraperResults.addError("PlayerStatsScraper " + e.getMessage());
            LogWrapper.debug("Incompatible Play versions: " + e.getMessage());
        } catch (Exception e) {
            scraperResults.addError("PlayerStatsScraper " + e.getMessage());
            LogWrapper.debug("PlayerStatsScraper caught error: " + e.getMessage());
        }
    }

    @Override
    public final void withPricingSession(PricingSession pricingSession, String userId) {
        super.withPricingSession(pricingSession, userId);

        // Sends stats left by a successful or status-3 load in scrape; when scrape scheduled a
        // reconnect instead, onConnected sends them itself if a user id is known by then.
        if (this.playerStats != null) {
            this.createPlayerStatsEventMessage(this.playerStats, this.isStalePlayerStatsData);
        }
    }

    /**
     * Runs after a reconnect succeeds. It reloads the stats asynchronously, updates the shared
     * fields and sends the event at once only when userId is set and stats came back; otherwise
     * the stored stats wait for withPricingSession.
     */
    @Override
    public void onConnected(Bundle bundle) {
        //Reload the stats now that the client is connected.
        Games.Stats.loadPlayerStats(mGoogleApiClient, false).setResultCallback(new ResultCallback() {
            @Override
            public final void onResult(Result result) {
                // The cast is needed because the callback is raw-typed; the result comes from the
                // loadPlayerStats call above.
                Stats.LoadPlayerStatsResult loadPlayerStatsResult = (Stats.LoadPlayerStatsResult) result;
                Status status = loadPlayerStatsResult.getStatus();
                if (status.isSuccess()) {
                    playerStats = loadPlayerStatsResult.getPlayerStats();
                    isStalePlayerStatsData = false;
                    if (playerStats != null && userId != null) {
                        createPlayerStatsEventMessage(playerStats, false);
                    }
                } else if (status.getStatusCode() == 3) {
                    playerStats = loadPlayerStatsResult.getPlayerStats();
                    isStalePlayerStatsData = true;
                    if (playerStats != null && userId != null) {
                        createPlayerStatsEventMessage(playerStats, true);
                    }
                } else {
                    LogWrapper.debug("PlayerStatsScraper Failed to fetch Stats Data status: "
                            + status.getStatusMessage());
                }
                // Disconnects after every outcome, so each reconnect holds the connection only for
                // one load.
                mGoogleApiClient.disconnect();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
    }


    /**
     * Retries only for the listed error codes; scheduleClientConnect enforces the overall limit on
     * attempts.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED
                || connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED
                || connectionResult.getErrorCode() == 17
                || connectionResult.getErrorCode() == 18
                || connectionResult.getErrorCode() == ConnectionResult.NETWORK_ERROR) {
            scheduleClientConnect();
        }
    }

    /**
     * Example with the defaults: the first call schedules a connect 5000 ms later and leaves 4
     * attempts; after the fifth call, further calls do nothing.
     */
    private void scheduleClientConnect() {
        if (this.maxRetryAttempts > 0) {
            this.maxRetryAttempts--;
            this.internalSRThreadPool.schedule(new Runnable() {
                @Override
                public final void run() {
                    // Non-blocking connect; its outcome arrives through the registered callbacks,
                    // which may schedule the next attempt.
                    mGoogleApiClient.connect();
                }
            }, this.retryDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds the event JSON. Each known stat starts at -1 and is read directly, and its getter
     * name is then removed from the set of all get-prefixed methods; the names left over are
     * invoked by reflection into a map of extra stats.
     */
    private static JsonObject createPlayerStatsEvent(PlayerStats playerStats, boolean isStale) {
        final String GETTER_PREFIX = "get";
        final float NOT_AVAILABLE_FLOAT = -1f;
        final int NOT_AVAILABLE_INT = -1;
        Map<String, Object> playerStatsNotPredefinedMap = new HashMap<String, Object>();

        Set<String> notAvailableStatsList = new HashSet<String>();

        //Find out all PlayerStat getters in the Class
        for (Method method : PlayerStats.class.getMethods()) {
            // Collects the name of every public get-prefixed method of PlayerStats, including
            // inherited ones.
            if (method.getName().startsWith(GETTER_PREFIX)) {
                notAvailableStatsList.add(method.getName());
            }
        }

        //mapping for all the predefined stats
        float averageSessionLength = NOT_AVAILABLE_FLOAT;
        // If the getter does not exist, getMethod throws, the value stays -1 and the name stays in
        // the set, where the reflective loop below will also fail to find it and log the error.
        try {
            averageSessionLength = PlayerStats.class.getMethod("getAverageSessionLength").equals(null) ? NOT_AVAILABLE_FLOAT : playerStats.getAverageSessionLength();
            notAvailableStatsList.remove("getAverageSessionLength");
        } catch (NoSuchMethodException e) {
        }

        float churnProbability = NOT_AVAILABLE_FLOAT;
        try {
            churnProbability = PlayerStats.class.getMethod("getChurnProbability").equals(null) ? NOT_AVAILABLE_FLOAT : playerStats.getChurnProbability();
            notAvailableStatsList.remove("getChurnProbability");
        } catch (NoSuchMethodException e) {
        }

        // Integer stats use the int -1 default rather than the float one.
        int daysSinceLastPlayed = NOT_AVAILABLE_INT;
        try {
            daysSinceLastPlayed = PlayerStats.class.getMethod("getDaysSinceLastPlayed").equals(null) ? NOT_AVAILABLE_INT : playerStats.getDaysSinceLastPlayed();
            notAvailableStatsList.remove("getDaysSinceLastPlayed");
        } catch (NoSuchMethodException e) {
        }

        int numberOfPurchases = NOT_AVAILABLE_INT;
        try {
            numberOfPurchases = PlayerStats.class.getMethod("getNumberOfPurchases").equals(null) ? NOT_AVAILABLE_INT : playerStats.getNumberOfPurchases();
            notAvailableStatsList.remove("getNumberOfPurchases");
        } catch (NoSuchMethodException e) {
        }

        int numberOfSessions = NOT_AVAILABLE_INT;
        try {
            numberOfSessions = PlayerStats.class.getMethod("getNumberOfSessions").equals(null) ? NOT_AVAILABLE_INT : playerStats.getNumberOfSessions();
            notAvailableStatsList.remove("getNumberOfSessions");
        } catch (NoSuchMethodException e) {
        }

        float sessionPercentile = NOT_AVAILABLE_FLOAT;
        try {
            sessionPercentile = PlayerStats.class.getMethod("getSessionPercentile").equals(null) ? NOT_AVAILABLE_FLOAT : playerStats.getSessionPercentile();
            notAvailableStatsList.remove("getSessionPercentile");
        } catch (NoSuchMethodException e) {
        }

        float spendProbability = NOT_AVAILABLE_FLOAT;
        try {
            spendProbability = PlayerStats.class.getMethod("getSpendProbability").equals(null) ? NOT_AVAILABLE_FLOAT : playerStats.getSpendProbability();
            notAvailableStatsList.remove("getSpendProbability");
        } catch (NoSuchMethodException e) {
        }

        float spendPercentile = NOT_AVAILABLE_FLOAT;
        try {
            spendPercentile = PlayerStats.class.getMethod("getSpendPercentile").equals(null) ? NOT_AVAILABLE_FLOAT : playerStats.getSpendPercentile();
            notAvailableStatsList.remove("getSpendPercentile");
        } catch (NoSuchMethodException e) {
        }

        float highSpenderProbability = NOT_AVAILABLE_FLOAT;
        try {
            highSpenderProbability = PlayerStats.class.getMethod("getHighSpenderProbability").equals(null) ? NOT_AVAILABLE_FLOAT : playerStats.getHighSpenderProbability();
            notAvailableStatsList.remove("getHighSpenderProbability");
        } catch (NoSuchMethodException e) {
        }

        float totalSpendNext28Days = NOT_AVAILABLE_FLOAT;
        try {
            totalSpendNext28Days = PlayerStats.class.getMethod("getTotalSpendNext28Days").equals(null) ? NOT_AVAILABLE_FLOAT : playerStats.getTotalSpendNext28Days();
            notAvailableStatsList.remove("getTotalSpendNext28Days");
        } catch (NoSuchMethodException e) {
        }

        if (!notAvailableStatsList.isEmpty()) {
            for (String methodName : notAvailableStatsList) {
                try {
                    // Example: a leftover getter named getLevel is stored under key Level. A
                    // getter that needs arguments is not found by getMethod, so it is logged and
                    // skipped while the other names still run.
                    playerStatsNotPredefinedMap.put(methodName.replaceFirst(GETTER_PREFIX, ""),
                                                    PlayerStats.class.getMethod(methodName).invoke(playerStats));
                } catch (Exception exception) {
                    LogWrapper.error("Invoking " + methodName + " on PlayerStats threw exception", exception);
                }
            }
        }

        // The argument order differs from the order the values were read: spendPercentile is
        // passed before spendProbability.
        return MessageFactory.buildPlayerStatsEvent(averageSessionLength, churnProbability, daysSinceLastPlayed,
                                                    numberOfPurchases, numberOfSessions, sessionPercentile, spendPercentile,
                                                    spendProbability, highSpenderProbability, totalSpendNext28Days,
                                                    playerStatsNotPredefinedMap, isStale);

    }

    final void createPlayerStatsEventMessage(PlayerStats playerStats, boolean isStale) {
        // Sends through the inherited pricingSession field, so it relies on that field having been
        // set, as withPricingSession does first through its super call.
        this.pricingSession.send(createPlayerStatsEvent(playerStats, isStale), null);
    }
}
