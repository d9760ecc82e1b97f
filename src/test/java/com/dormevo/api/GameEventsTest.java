/*
 * Checks the messages the backend gets for the game's notify calls: balances, XP, level, health,
 * counters, key-values, tags, advertising and attribution. startWithBatching makes the server
 * answer the session start with a batching configuration, so low-priority events wait until enough
 * have gathered, until a time has passed, or until an urgent message goes out. Invalid calls are
 * mixed among valid ones, and the counts at the end prove that only the valid calls produced
 * messages. Each test starts from a backend initialized in setUp and reset in tearDown.
 */
package com.dormevo.api;

import com.dormevo.api.PricingBackend.Received;
import com.dormevo.api.constants.AttributionProvider;
import com.dormevo.api.constants.BalanceDecreaseReason;
import com.dormevo.api.constants.BalanceIncreaseReason;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The game's events, as the backend receives them. */
@RunWith(RobolectricTestRunner.class)
public class GameEventsTest {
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

    /**
     * Answers the session start with a configure-client-command holding the message count and the
     * milliseconds before low-priority events flush, starts u1, then waits for a tag so that the
     * configuration has been applied before the test sends events.
     */
    private void startWithBatching(int messagesBeforeFlush, long millisBeforeFlush) {
        JsonObject configure = new JsonObject();
        configure.addProperty("messagesBeforeFlush", messagesBeforeFlush);
        configure.addProperty("millisBeforeFlush", millisBeforeFlush);
        backend.answer("sessionstart", PricingBackend.messages(
                PricingBackend.command("configure-client-command", "s", configure)));
        backend.startSession("u1", null);
        // The configuration is in place once the next message has gone out.
        DormeVo.notifyAddUserTag("configured");
        backend.await("tag-added-event");
    }

    @Test
    public void lowPriorityEventsWaitForTheCountTheTimeOrAnUrgentMessage() throws Exception {
        // With three messages per flush and a minute of wait, XP and level alone must not go out;
        // health makes three, and all three then arrive in the order they were sent.
        startWithBatching(3, 60000);
        DormeVo.notifyXPChanged(10);
        DormeVo.notifyLevelChanged(2);
        assertEquals(0, backend.count("currency-increase-completed-event", 300));
        DormeVo.notifyHealthChanged(80);
        assertEquals("SR_XP", backend.await("currency-increase-completed-event").payload().get("referenceCode").getAsString());
        assertEquals("SR_LEVEL", backend.await("currency-increase-completed-event").payload().get("referenceCode").getAsString());
        Received health = backend.await("currency-increase-completed-event");
        assertEquals(80, health.payload().get("balance").getAsLong());
        // Low-priority events share the /message/eventdrop path with the other events.
        assertEquals("/message/eventdrop", health.path);

        // An urgent message takes the waiting batch with it.
        DormeVo.notifyBalance("GEMS", 120);
        DormeVo.notifyAddUserTag("urgent");
        assertEquals("GEMS", backend.await("currency-increase-completed-event").payload().get("referenceCode").getAsString());
        backend.await("tag-added-event", "urgent");
    }

    @Test
    public void lowPriorityEventsGoOnceTheFlushTimeHasPassed() throws Exception {
        // A count of 100 is never reached here, but sleeping 300 ms passes the 200 ms limit, so
        // the next XP change is expected to go out at once.
        startWithBatching(100, 200);
        Thread.sleep(300);
        DormeVo.notifyXPChanged(10);
        assertEquals("SR_XP", backend.await("currency-increase-completed-event").payload().get("referenceCode").getAsString());
    }

    @Test
    public void balanceEventsCarryTheirReasonsAndBadInputIsDropped() {
        // With one message per flush each valid balance event goes out alone, so the awaits below
        // do not depend on batching.
        startWithBatching(1, 60000);
        // Each of these seven calls must be dropped: a null currency, a negative amount, a null
        // reason, a null purchase id, a negative purchase amount, a negative decrease, and a null
        // currency again.
        DormeVo.notifyBalance(null, 5);
        DormeVo.notifyBalanceIncrease("GEMS", -1, 5, BalanceIncreaseReason.BALANCE_ADJUSTMENT);
        DormeVo.notifyBalanceIncrease("GEMS", 1, 5, null);
        DormeVo.notifyBalanceIncreaseAfterPurchase("GEMS", 100, 200, null);
        DormeVo.notifyBalanceIncreaseAfterPurchase("GEMS", -100, 200, "order-1");
        DormeVo.notifyBalanceDecrease("GEMS", -5, 5, "sword", BalanceDecreaseReason.SPEND);
        DormeVo.notifyBalanceDecrease(null, 5, 5, "sword", BalanceDecreaseReason.SPEND);

        DormeVo.notifyBalanceIncrease("GEMS", 10, 110, BalanceIncreaseReason.BALANCE_ADJUSTMENT);
        DormeVo.notifyBalanceIncreaseAfterPurchase("GEMS", 100, 210, "order-1");
        // A null item name with SPEND is still sent, but the payload must have no itemName field.
        DormeVo.notifyBalanceDecrease("GEMS", 50, 160, null, BalanceDecreaseReason.SPEND);

        // Increase and purchase share the currency-increase kind; the purchase carries reason
        // PURCHASE and its order id under purchaseId.value.
        JsonObject increase = backend.await("currency-increase-completed-event").payload();
        assertEquals("BALANCE_ADJUSTMENT", increase.get("reason").getAsString());
        assertEquals(10, increase.get("amount").getAsLong());
        JsonObject purchase = backend.await("currency-increase-completed-event").payload();
        assertEquals("PURCHASE", purchase.get("reason").getAsString());
        assertEquals("order-1", purchase.getAsJsonObject("purchaseId").get("value").getAsString());
        JsonObject decrease = backend.await("currency-decrease-completed-event").payload();
        assertEquals("SPEND", decrease.get("reason").getAsString());
        assertFalse(decrease.has("itemName"));
        // Exactly two increases and one decrease arrive, which proves the seven bad calls above
        // produced nothing.
        assertEquals(2, backend.count("currency-increase-completed-event", 300));
        assertEquals(1, backend.count("currency-decrease-completed-event", 0));
    }

    @Test
    public void countersKeyValuesTagsAndAttribution() {
        backend.startSession("u1", null);
        // Setting a counter to 0 is sent, while changing it by 0, a null counter name or a null
        // reason is dropped, so three key-value commands arrive: set 0, add 3 and the map.
        DormeVo.notifySetCounter("wins", 0, "match");
        DormeVo.notifyCounterChanged("wins", 0, "match");
        DormeVo.notifyCounterChanged("wins", 3, "match");
        DormeVo.notifySetCounter(null, 1, "match");
        DormeVo.notifyCounterChanged("wins", 1, null);
        // Empty and null maps are dropped; the one-entry map is sent as a set of a STRING value.
        DormeVo.notifyKeyValuePairWithMap(Collections.emptyMap());
        DormeVo.notifyKeyValuePairWithMap(null);
        DormeVo.notifyKeyValuePairWithMap(Map.of("hero", "knight"));
        // True sends FB_ENABLED as an added tag and false sends it as a removed tag, while the
        // null tag adds nothing, which leaves one tag-added event.
        DormeVo.notifyFacebookEnabled(true);
        DormeVo.notifyFacebookEnabled(false);
        DormeVo.notifyAddUserTag(null);
        DormeVo.notifyAdvertisingId("ad-id");
        // A null provider or null data is dropped; the map is sent as a JSON string under
        // attributionJson, which is parsed back to find the campaign.
        DormeVo.notifyAttributionData(null, "{}");
        DormeVo.notifyAttributionData(AttributionProvider.PELLATO, null);
        DormeVo.notifyAttributionData(AttributionProvider.PELLATO, Map.of("campaign", "spring"));

        assertEquals(expected("set", "0", "INT64", "match"), command(backend.await("key-value-command")));
        assertEquals(expected("add", "3", "INT64", "match"), command(backend.await("key-value-command")));
        assertEquals(expected("set", "knight", "STRING", "notifyWithDictonary"), command(backend.await("key-value-command")));
        assertEquals("FB_ENABLED", backend.await("tag-added-event").payload().get("tag").getAsString());
        assertEquals("FB_ENABLED", backend.await("tag-removed-event").payload().get("tag").getAsString());
        assertEquals("ad-id", backend.await("advertising-info-event").payload().get("advertisingId").getAsString());
        JsonObject attribution = backend.await("attribution-event").payload();
        assertEquals("PELLATO", attribution.get("provider").getAsString());
        assertEquals("spring", JsonParser.parseString(attribution.get("attributionJson").getAsString())
                .getAsJsonObject().get("campaign").getAsString());
        assertEquals(3, backend.count("key-value-command", 300));
        assertEquals(1, backend.count("tag-added-event", 0));
        assertEquals(1, backend.count("attribution-event", 0));
    }

    /**
     * Joins the four parts with single spaces, in the same form that command builds from a
     * received message, so the two can be compared as strings.
     */
    private static String expected(String command, String value, String type, String reason) {
        return command + " " + value + " " + type + " " + reason;
    }

    /**
     * Reads only the first item of the message's payload array.
     */
    private static String command(Received message) {
        JsonObject item = message.message.getAsJsonArray("payload").get(0).getAsJsonObject();
        return item.get("command").getAsString() + " " + item.get("value").getAsString() + " "
                + item.get("valueType").getAsString() + " " + item.get("reason").getAsString();
    }
}
