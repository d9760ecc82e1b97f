/*
 * Tests where the game's payment walls come from: the static ones from default.json, server
 * packages installed by an install-new-payment-walls-command, and the per-user cache that follows
 * a restart. Packages are given straight to DormeVo.currentSession.processMessage or sent back in
 * a server answer. The tests check the origin of each wall, the calls to the ad listener, the
 * files saved in the app's files directory, and that a package with any one broken field is not
 * installed. setUp initializes a fresh backend and tearDown resets it.
 */
package com.dormevo.api;

import com.dormevo.api.PricingBackend.Received;
import com.dormevo.api.paymentwall.PaymentWallContainer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The payment walls that the game gets, and the server's commands that change them. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWallsTest {
    private PricingBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new PricingBackend();
        backend.initialize(Locale.US);
    }

    @After
    public void tearDown() {
        PricingBackend.reset();
    }

    @Test
    public void staticWallsComeFromDefaultJson() {
        // Before any package arrives, main_store comes from default.json with origin STATIC and
        // gems_100 as its first slot.
        backend.startSession("u1", null);
        PaymentWallContainer walls = DormeVo.getCurrentPaymentWalls();
        assertTrue(walls.containsKey("main_store"));
        assertEquals("STATIC", walls.get("main_store").getOrigin());
        assertEquals("gems_100", walls.get("main_store").getPaymentWallSlots().get(0).getSku());
    }

    @Test
    public void serverPackageIsInstalledSavedPerUserAndKeptAfterARestart() throws Exception {
        DormeVo.notifyStartSession("u1", null);
        String sessionId = backend.await("session-start-command").header("sessionId");
        AtomicInteger changes = new AtomicInteger();
        // Setting the listener calls it once at once, so the count is 1 before any package is
        // installed.
        DormeVo.setAdListener(changes::incrementAndGet);
        assertEquals(1, changes.get());

        // Installing p1 calls the listener again and saves the package to ".u1_wall.dat", a file
        // named for the user.
        DormeVo.currentSession.processMessage(PricingBackend.installWalls(sessionId,
                PricingBackend.wallPackage("p1", "vip", "vip_offer", "gems_500")));
        assertEquals(2, changes.get());
        PaymentWallContainer walls = DormeVo.getCurrentPaymentWalls();
        assertEquals("DYNAMIC", walls.get("vip_offer").getOrigin());
        // The static wall stays for the ad key that the package lacks.
        assertEquals("STATIC", walls.get("main_store").getOrigin());
        assertTrue(new File(backend.app.getFilesDir(), ".u1_wall.dat").exists());

        // The time diff goes out once, for the first package of the session.
        DormeVo.currentSession.processMessage(PricingBackend.installWalls(sessionId,
                PricingBackend.wallPackage("p2", "vip", "vip_offer", "gems_1000")));
        assertEquals(1, backend.count("session-start-time-diff-event", 500));
        // After removeListener, installing p3 must leave the count at 3.
        DormeVo.removeAdListener();
        DormeVo.currentSession.processMessage(PricingBackend.installWalls(sessionId,
                PricingBackend.wallPackage("p3", "vip", "vip_offer", "gems_2000")));
        assertEquals(3, changes.get());

        // After the restart u1 gets vip_offer back as CACHED with p3's gems_2000, the last package
        // installed; u2 must not see it.
        PricingBackend.reset();
        backend.initialize(Locale.US);
        backend.startSession("u1", null);
        walls = DormeVo.getCurrentPaymentWalls();
        assertEquals("CACHED", walls.get("vip_offer").getOrigin());
        assertEquals("gems_2000", walls.get("vip_offer").getPaymentWallSlots().get(0).getSku());

        backend.startSession("u2", null);
        assertFalse(DormeVo.getCurrentPaymentWalls().containsKey("vip_offer"));
    }

    @Test
    public void serverAnswersChangeTheConfigurationAndUserAttributes() throws Exception {
        // Gson's JsonParser accepts the single-quoted JSON used here.
        JsonObject configure = JsonParser.parseString("{'messagesBeforeFlush': 7, 'millisBeforeFlush': 900}").getAsJsonObject();
        // Only the setUserAttributesMap entry is applied; the entry with command "other" is
        // ignored, so the map holds just segment.
        JsonArray keyValues = JsonParser.parseString("[{'command': 'setUserAttributesMap', 'key': 'segment', 'value': 'whale'},"
                + "{'command': 'other', 'key': 'ignored', 'value': 'x'}]").getAsJsonArray();
        backend.answer("sessionstart", PricingBackend.messages(
                PricingBackend.command("configure-message-batching-command", "s", configure),
                PricingBackend.command("key-value-command", "s", keyValues)));
        Received start = backend.startSession("u1", null);
        // Install the walls from the server's answer to a later message.
        backend.answer("eventdrop", PricingBackend.messages(PricingBackend.installWalls(start.header("sessionId"),
                PricingBackend.wallPackage("p1", "vip", "vip_offer", "gems_500"))));
        DormeVo.refreshPaymentWallFromServer();
        backend.await("refresh-payment-wall-event");
        backend.await("session-start-time-diff-event");

        assertEquals(Map.of("segment", "whale"), DormeVo.retrieveUserAttributesMap());
        assertTrue(DormeVo.getCurrentPaymentWalls().containsKey("vip_offer"));
        // The batching values from the start's answer must be saved to srglobalconfig.dat.
        JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(
                new File(backend.app.getFilesDir(), "srglobalconfig.dat").toPath()))).getAsJsonObject();
        assertEquals(7, saved.get("messagesBeforeFlush").getAsInt());
        assertEquals(900, saved.get("millisBeforeFlush").getAsLong());
    }

    @Test
    public void invalidPackagesAreNotInstalled() {
        String sessionId = backend.startSession("u1", null).header("sessionId");
        // Each entry breaks one part of an otherwise valid package: its id, its walls, a wall's
        // default slot, a slot's market, SKU or labels, or an ad's package id or wall key.
        String[] breakages = {
                "remove paymentWallPackageId",
                "paymentWalls []",
                "defaultSlotPosition 1",
                "marketKind AMAZON",
                "sku ' '",
                "remove labels",
                "paymentWallAds []",
                "ad paymentWallPackageId other",
                "ad paymentWallKey elsewhere",
        };
        for (String breakage : breakages) {
            // A fresh package for each breakage, so every pass breaks exactly one field.
            JsonObject pack = PricingBackend.wallPackage("p1", "vip", "vip_offer", "gems_500");
            JsonObject wall = pack.getAsJsonArray("paymentWalls").get(0).getAsJsonObject();
            JsonObject slot = wall.getAsJsonArray("paymentWallSlots").get(0).getAsJsonObject();
            JsonObject ad = pack.getAsJsonArray("paymentWallAds").get(0).getAsJsonObject();
            switch (breakage) {
                case "remove paymentWallPackageId": pack.remove("paymentWallPackageId"); break;
                case "paymentWalls []": pack.add("paymentWalls", new JsonArray()); break;
                case "defaultSlotPosition 1": wall.addProperty("defaultSlotPosition", 1); break;
                case "marketKind AMAZON": slot.getAsJsonObject("marketCatalogEntry").addProperty("marketKind", "AMAZON"); break;
                case "sku ' '": slot.getAsJsonObject("marketCatalogEntry").addProperty("sku", " "); break;
                case "remove labels": slot.remove("labels"); break;
                case "paymentWallAds []": pack.add("paymentWallAds", new JsonArray()); break;
                case "ad paymentWallPackageId other": ad.addProperty("paymentWallPackageId", "other"); break;
                default: ad.addProperty("paymentWallKey", "elsewhere"); break;
            }
            JsonObject payload = new JsonObject();
            payload.add("p1", pack);
            // The payload maps the package id to the package, as the test's installWalls helper is
            // used elsewhere.
            DormeVo.currentSession.processMessage(PricingBackend.command("install-new-payment-walls-command", sessionId, payload));
            assertFalse(breakage, DormeVo.getCurrentPaymentWalls().containsKey("vip_offer"));
        }
        // None of the broken packages may leave a saved wall file for the user.
        assertFalse(new File(backend.app.getFilesDir(), ".u1_wall.dat").exists());
    }
}
