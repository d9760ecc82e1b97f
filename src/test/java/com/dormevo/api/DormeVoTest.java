/*
 * Tests the SDK lifecycle against a PricingBackend: initialization, session starts and stops, and
 * switching users. Each test builds a fresh backend in setUp, and tearDown resets the static
 * state, so no session leaks into the next test. Within a test, reset followed by initialize
 * stands for an app restart, and the tests expect what was saved before it, such as the
 * installation, queued messages and sequence numbers, to carry over. Assertions read the messages
 * the backend received, by kind, path, header and payload, and some check the order in which they
 * arrived.
 */
package com.dormevo.api;

import com.dormevo.api.PricingBackend.Received;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Initializing the SDK, starting and stopping sessions. */
@RunWith(RobolectricTestRunner.class)
public class DormeVoTest {
    private PricingBackend backend;

    @Before
    public void setUp() {
        backend = new PricingBackend();
    }

    @After
    public void tearDown() {
        PricingBackend.reset();
    }

    @Test
    public void initializeSplitsTheLocaleAndKeepsTheInstallation() throws Exception {
        // The one-argument Locale constructor makes the whole "en-us" string the language, yet the
        // test expects Locale.US, so initialize must split it at the hyphen into language "en" and
        // country "US".
        backend.initialize(new Locale("en-us"));
        assertEquals(Locale.US, DormeVo.uiLocale);
        Received first = backend.startSession("u1", null);

        // The app restarts: the installation and its sequence numbers carry on.
        PricingBackend.reset();
        // A second initialize with a null locale is still expected to start a session.
        backend.initialize(null);
        Received second = backend.startSession("u1", null);
        assertEquals(first.header("installationId"), second.header("installationId"));
        // Both sequences are read from header.deviceSequence.sequence; the second must be larger,
        // so numbering continues after the restart instead of starting again.
        int firstSequence = first.message.getAsJsonObject("header").getAsJsonObject("deviceSequence").get("sequence").getAsInt();
        int secondSequence = second.message.getAsJsonObject("header").getAsJsonObject("deviceSequence").get("sequence").getAsInt();
        assertTrue(secondSequence > firstSequence);
    }

    @Test
    public void initializeRefusesANullProgramId() {
        // A null program id must throw IllegalArgumentException even though the default walls
        // stream from the assets is valid.
        assertThrows(IllegalArgumentException.class,
                () -> DormeVo.initialize(backend.app, null, backend.app.getAssets().open("default.json"), Locale.US));
    }

    @Test
    public void sessionStartCarriesTheGameSettingsAndFlushesWhatWasQueuedBeforeIt() throws Exception {
        // With the Play Store on the device the start waits for its answer, so the tag below is
        // queued before the start goes out.
        PlayStoreBilling.install(backend.app);
        backend.initialize(Locale.US);
        // The padded " u1 " is expected to reach the header as "u1", and the "fr-ca" UI locale to
        // arrive as "fr_CA".
        DormeVo.notifyStartSession(" u1 ", new SessionConfigurationBuilder()
                .withTags(Set.of("whale")).withKeyValues(Map.of("tier", "gold")).withNewUserFlag(true)
                .withUiLocale(new Locale("fr-ca")).withRmtLifetimeValue(12.5f));
        DormeVo.notifyAddUserTag("early");
        // The start is awaited before the tag, and the index check at the end proves the start was
        // received first although the tag was queued while the start waited.
        Received start = backend.await("session-start-command");
        Received tag = backend.await("tag-added-event");

        assertEquals("/message/sessionstart", start.path);
        assertEquals("u1", start.header("userId"));
        JsonObject payload = start.payload();
        assertEquals("whale", payload.getAsJsonArray("tags").get(0).getAsString());
        assertEquals("gold", payload.getAsJsonObject("keyValues").get("tier").getAsString());
        assertTrue(payload.get("newUser").getAsBoolean());
        assertEquals("fr_CA", payload.get("uiLocale").getAsString());
        assertEquals(12.5, payload.get("rmtLifetimeValue").getAsDouble(), 0);
        assertTrue(payload.has("deviceInfo") && payload.has("localeInfo") && payload.has("integrationInfo"));
        List<Received> received = backend.received();
        assertTrue(received.indexOf(start) < received.indexOf(tag));
    }

    @Test
    public void blankUserWithoutSettingsIsTheDeviceUser() throws Exception {
        backend.initialize(Locale.US);
        // A user id of only spaces with no settings must become "sr_device_user", and the missing
        // settings must still give an empty tags array rather than none.
        Received start = backend.startSession("   ", null);
        assertEquals("sr_device_user", start.header("userId"));
        assertEquals(0, start.payload().getAsJsonArray("tags").size());
    }

    @Test
    public void startingAgainStopsTheOldSessionFirst() throws Exception {
        backend.initialize(Locale.US);
        Received first = backend.startSession("u1", null);
        Received second = backend.startSession("u1", null);
        // A second start for the same user must send a stop carrying the first session's id, and
        // the new start must get a different session id.
        Received stop = backend.await("session-stop-event");
        assertEquals("/message/sessionstop", stop.path);
        assertEquals(first.header("sessionId"), stop.header("sessionId"));
        assertTrue(!first.header("sessionId").equals(second.header("sessionId")));
    }

    @Test
    public void anotherUserClosesTheOldUsersQueuesAfterItsStopEventIsQueued() throws Exception {
        backend.initialize(Locale.US);
        Received first = backend.startSession("u1", null);
        String files = backend.app.getFilesDir().getCanonicalPath();
        // While u1 is current the test expects two open files whose names hold ".u1"; after u2
        // starts there must be none.
        assertEquals(2, PricingBackend.openFiles(files, ".u1"));
        backend.startSession("u2", null);
        assertEquals(0, PricingBackend.openFiles(files, ".u1"));
        backend.startSession("u1", null);
        // Starting u1 again must deliver the stop of u1's first session, which shows the stop was
        // written to u1's queue before that queue was closed.
        assertEquals(first.header("sessionId"), backend.await("session-stop-event", "u1").header("sessionId"));
    }

    @Test
    public void stopQueuesTheStopEventAndLaterCallsAreLoggedAndIgnored() throws Exception {
        backend.initialize(Locale.US);
        Received start = backend.startSession("u1", null);
        DormeVo.notifyStopSession();
        // With no active session this XP change is dropped and the walls are null; each such call
        // instead yields a diagnostics message sent to /logging/eventdrop.
        DormeVo.notifyXPChanged(5);
        assertNull(DormeVo.getCurrentPaymentWalls());
        Received log = backend.await("diagnostics-event", "Attempting to notify of an event with no active session");
        assertEquals("/logging/eventdrop", log.path);
        DormeVo.notifyStopSession();
        backend.await("diagnostics-event", "Attempting to stop a session with no active session");

        // The stop event waits in the user's queue and goes out at the next start.
        assertEquals(0, backend.count("session-stop-event", 300));
        // The next start for the same user sends the stop that waited in the queue, and the count
        // below shows the XP change from the stopped session never went out.
        backend.startSession("u1", null);
        assertEquals(start.header("sessionId"), backend.await("session-stop-event").header("sessionId"));
        assertEquals(0, backend.count("currency-increase-completed-event", 0));
    }
}
