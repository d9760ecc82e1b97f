package com.dormevo.internal.scraper;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.dormevo.api.DormeVo;
import com.dormevo.api.PlayStoreBilling;
import com.dormevo.api.PricingBackend;
import com.dormevo.internal.ActivityRecognitionService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Session data from the device's billing service, Play services and sensors. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    /**
     * Used both to grant the permission and to match the scraper error that names it.
     */
    private static final String ACTIVITY_RECOGNITION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
    private PricingBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new PricingBackend();
        app = backend.app;
    }

    @After
    public void tearDown() {
        PricingBackend.reset();
    }

    private static void assertContains(String text, String part) {
        assertTrue(text, text.contains(part));
    }

    /**
     * Returns scraperErrors as JSON text, so quotes inside a message appear escaped as \" (see the
     * permission check below).
     */
    private static String errors(PricingBackend.Received start) {
        return start.payload().getAsJsonArray("scraperErrors").toString();
    }

    @Test
    public void billingPricesGoInTheStartAndSkuDetailsInBatchesOfTwenty() throws Exception {
        PlayStoreBilling billing = PlayStoreBilling.install(app);
        billing.addSku("gems_100", "$0.99", "USD", 990000, "100 Gems");
        // 44 wall SKUs, which together with gems_100 make 45 for the details checks below.
        String[] skus = new String[44];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = "sku_" + i;
            // Prices run in whole units: sku_3 is "$3" at 3000000 micros.
            billing.addSku(skus[i], "$" + i, "USD", i * 1000000L, "Pack " + i);
        }
        backend.initialize(Locale.US);
        JsonObject start = backend.startSession("u1", null).payload();
        assertEquals("$0.99", start.get("billingCountryPrice").getAsString());
        assertEquals("USD", start.get("billingCountryCurrencyCode").getAsString());
        assertEquals("100 Gems", start.get("billingCountryTitle").getAsString());
        assertEquals("990000", start.get("billingCountryPriceMicros").getAsString());

        // The price is kept: the next session asks the Play Store nothing.
        PricingBackend.Received second = backend.startSession("u1", null);
        assertEquals("$0.99", second.payload().get("billingCountryPrice").getAsString());
        // Only the first session's price query was ever made.
        assertEquals(1, billing.queries.size());

        // Queues the answer to the next eventdrop request: a command for the second session that
        // installs package p1, holding wall "vip" with all 44 SKUs and ad "vip_offer".
        backend.answer("eventdrop", PricingBackend.messages(PricingBackend.installWalls(second.header("sessionId"),
                PricingBackend.wallPackage("p1", "vip", "vip_offer", skus))));
        DormeVo.refreshPaymentWallFromServer();
        backend.await("session-start-time-diff-event");
        DormeVo.getCurrentPaymentWalls();
        DormeVo.notifyPaymentWallDisplayed("vip", "shop");
        assertEquals(45, backend.await("update-sku-details").message.getAsJsonArray("payload").size());
        DormeVo.notifyPaymentWallClosed();
        List<Integer> batches = new ArrayList<Integer>();
        // Skips the first query, the session start's price lookup; the rest are the display's
        // batches, 20 + 20 + 5 = 45 SKUs.
        for (List<String> query : billing.queries.subList(1, billing.queries.size())) {
            batches.add(query.size());
        }
        assertEquals(List.of(20, 20, 5), batches);

        // The next session asks again; the last batch gets no details list, the others still go.
        backend.startSession("u1", null);
        DormeVo.getCurrentPaymentWalls();
        // Counting from the queries already recorded, the next two batches return details and the
        // third does not, so 20 + 20 = 40 entries reach the backend.
        billing.queriesWithDetails = billing.queries.size() + 2;
        DormeVo.notifyPaymentWallDisplayed("vip", "shop");
        assertEquals(40, backend.await("update-sku-details").message.getAsJsonArray("payload").size());
        DormeVo.notifyPaymentWallClosed();
    }

    @Test
    public void withoutBillingOrItsSupportTheErrorsAreReported() throws Exception {
        backend.initialize(Locale.US);
        assertContains(errors(backend.startSession("u1", null)), "Timeout while querying for billingCountryScraper");

        PlayStoreBilling billing = PlayStoreBilling.install(app);
        billing.addSku("gems_100", "$0.99", "USD", 990000, "100 Gems");
        // With billingSupported at 3 the start reports the SKU info failure, the display still
        // sends its viewed event, no SKU details arrive within 300 ms, and the lack of support is
        // logged under the DormeVo tag.
        billing.billingSupported = 3;
        assertContains(errors(backend.startSession("u1", null)), "Unable to add Billing Sku Info");
        DormeVo.getCurrentPaymentWalls();
        DormeVo.notifyPaymentWallDisplayed("store", "shop");
        backend.await("payment-wall-viewed-event");
        DormeVo.notifyPaymentWallClosed();
        assertEquals(0, backend.count("update-sku-details", 300));
        assertTrue(ShadowLog.getLogsForTag("DormeVo").stream().anyMatch(l -> l.msg.equals("Billing Services are not supported")));
    }

    /**
     * Fixed stats apart from the churn value, which lets a test tell which stats reached the
     * backend.
     */
    private static PlayerStats stats(final float churn) {
        return new PlayerStats() {
            public float getAverageSessionLength() { return 12.5f; }
            public float getChurnProbability() { return churn; }
            public int getDaysSinceLastPlayed() { return 3; }
            public int getNumberOfPurchases() { return 2; }
            public int getNumberOfSessions() { return 40; }
            public float getSessionPercentile() { return 0.7f; }
            public float getSpendPercentile() { return 0.9f; }
            public float getSpendProbability() { return 0.6f; }
            public float getHighSpenderProbability() { return 0.2f; }
            public float getTotalSpendNext28Days() { return 9.99f; }
        };
    }

    @Test
    public void playerStatsOfTheDeviceGoToTheBackend() throws Exception {
        // Set before initialize; the status code left at 0 by reset gives isStale false, while 3
        // on the next session gives true.
        Games.devicePlayerStats = stats(0.25f);
        backend.initialize(Locale.US);
        backend.startSession("u1", null);
        JsonObject event = backend.await("player-stats-event").payload();
        assertEquals(0.25, event.get("churnProbability").getAsDouble(), 1e-6);
        assertEquals(40, event.get("numberOfSessions").getAsInt());
        assertFalse(event.get("isStale").getAsBoolean());

        Games.deviceStatsStatusCode = 3;
        backend.startSession("u1", null);
        assertTrue(backend.await("player-stats-event").payload().get("isStale").getAsBoolean());
    }

    @Test
    public void failedPlayerStatsAreReportedAndLoadedAgainLater() throws Exception {
        Games.deviceStatsStatusCode = 8;
        backend.initialize(Locale.US);
        assertContains(errors(backend.startSession("u1", null)), "PlayerStatsScraper got Status{statusCode=8");
        // The retry, five seconds later, finds the stats.
        Games.deviceStatsStatusCode = 0;
        Games.devicePlayerStats = stats(0.5f);
        assertEquals(0.5, backend.await("player-stats-event").payload().get("churnProbability").getAsDouble(), 1e-6);

        // A failed connection with code 14 is reported in the errors with that code.
        GoogleApiClient.deviceConnectionError = 14;
        assertContains(errors(backend.startSession("u1", null)), "PlayerStatsScraper Blocking connect failed with code: 14");
    }

    @Test
    public void detectedActivityOfTheDeviceGoesToTheBackend() throws Exception {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION);
        List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
        // Confidences 70, 20 and 10 come back as still, walking and inVehicle; running, absent
        // here, comes back as 0.
        activities.add(new DetectedActivity(DetectedActivity.STILL, 70));
        activities.add(new DetectedActivity(DetectedActivity.WALKING, 20));
        activities.add(new DetectedActivity(DetectedActivity.IN_VEHICLE, 10));
        ActivityRecognitionApi.deviceActivities = activities;
        backend.initialize(Locale.US);
        assertFalse(errors(backend.startSession("u1", null)).contains("DetectedActivityScraper"));

        // The update reaches the app's service, which hands it on to the scraper.
        Intent update = null;
        // Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper, for the service
        // the activity update starts; if none comes, update stays null and the next line fails.
        for (int i = 0; i < 100 && update == null; i++) {
            ShadowLooper.idleMainLooper();
            update = shadowOf(app).getNextStartedService();
            Thread.sleep(20);
        }
        assertEquals(ActivityRecognitionService.class.getName(), update.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test creates the service
        // with that intent and starts it, which passes the activities on to the scraper.
        Robolectric.buildIntentService(ActivityRecognitionService.class, update).create().startCommand(0, 1);
        JsonObject event = backend.await("detected-activity-event").payload();
        assertEquals(70, event.get("still").getAsInt());
        assertEquals(20, event.get("walking").getAsInt());
        assertEquals(10, event.get("inVehicle").getAsInt());
        assertEquals(0, event.get("running").getAsInt());
    }

    @Test
    public void withoutPermissionOrAppIdTheScrapersReportWhy() throws Exception {
        backend.initialize(Locale.US);
        // Without the permission the error names it; the escaped quotes match the \" that the JSON
        // text from errors() holds.
        assertContains(errors(backend.startSession("u1", null)), "Permission \\\"" + ACTIVITY_RECOGNITION + "\\\" not granted.");

        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION);
        // Removing the Play Games app id from the manifest meta-data makes both the player stats
        // and the detected activity scrapers report a configuration error.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.gms.games.APP_ID");
        String errors = errors(backend.startSession("u1", null));
        assertContains(errors, "PlayerStatsScraper: AndroidManifest not properly configured");
        assertContains(errors, "DetectedActivityScraper: AndroidManifest not properly configured");
    }

    @Test
    public void otherScrapersFillTheSessionStart() throws Exception {
        // Battery at level 55 and discharging, read back as batteryLevel 55 and charging false.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setSimCountryIso("fr");
        // gameEngineName in the PluginPrefs preferences becomes integrationInfo.gameEngineName.
        app.getSharedPreferences("PluginPrefs", 0).edit().putString("gameEngineName", "Unity").commit();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionCode = 12451000;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        AdvertisingIdClient.deviceInfo = new AdvertisingIdClient.Info(false);
        ShadowBuild.setDevice("generic_arm64");
        ShadowBuild.setBoard("goldfish");
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);

        backend.initialize(Locale.US);
        // The first pressure reading arrives before the scrapers run.
        CountDownLatch release = PricingBackend.holdWorker();
        DormeVo.notifyStartSession("u1", null);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {1000f}).build());
        release.countDown();
        JsonObject start = backend.await("session-start-command").payload();

        JsonObject device = start.getAsJsonObject("deviceInfo");
        assertEquals("generic_arm64", device.get("androidDevice").getAsString());
        assertEquals("goldfish", device.get("androidBoard").getAsString());
        // openFiles scans /proc/self/fd; with an empty suffix any path starting with /proc/meminfo
        // counts, and none may still be open after the start.
        assertEquals(0, PricingBackend.openFiles("/proc/meminfo", ""));
        assertEquals(55, device.get("batteryLevel").getAsInt());
        assertFalse(device.get("charging").getAsBoolean());
        assertEquals("WIFI", device.get("connectivity").getAsString());
        assertEquals("Carrier", device.get("carrierName").getAsString());
        assertEquals("fr", start.getAsJsonObject("localeInfo").get("simCountryIso").getAsString());
        assertEquals("Unity", start.getAsJsonObject("integrationInfo").get("gameEngineName").getAsString());
        assertEquals(12451000, start.get("playServicesVersion").getAsInt());
        assertEquals("29.00.00.21833", start.get("versionName").getAsString());
        assertTrue(start.get("adTracking").getAsBoolean());
        // A sensor reading of 1000 hPa is 1000 × 0.0145038 = 14.5038 psi.
        assertEquals(14.5038, start.get("barometricPSI").getAsFloat(), 1e-4);
    }
}
