/*
 * Tests how messages reach the backend: retries when the server is unavailable, dropping on other
 * errors, queues kept through a restart, cookies and diagnostics logging. A message counts as
 * retried when the backend receives the same message id more than once. One test runs no session
 * and checks that MessageFactory.encodeDate gives the same text when two threads call it at the
 * same time. setUp initializes a fresh backend and tearDown resets it, and within a test reset
 * followed by initialize stands for an app restart.
 */
package com.dormevo.api;

import com.dormevo.api.PricingBackend.Received;
import com.dormevo.internal.protocol.MessageFactory;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How messages reach the backend: queues, retries, cookies and the log. */
@RunWith(RobolectricTestRunner.class)
public class MessageDeliveryTest {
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
    public void unavailableServerIsRetriedAndOtherErrorsDropTheMessage() {
        // A 503 answer to the start makes the client send the same start again; the tag queued
        // behind it arrives only after that, and the start is received twice.
        backend.answer("sessionstart", new MockResponse().setResponseCode(503));
        Received refused = backend.startSession("u1", null);
        // Retried after two to four seconds: the same message again, then what waited behind it.
        DormeVo.notifyAddUserTag("behind");
        backend.await("tag-added-event", "behind");
        assertEquals(2, timesReceived(refused));

        // A 500 answer drops the message: "lost" is received once, and "next" still arrives, so
        // the failure does not block the queue.
        backend.answer("eventdrop", new MockResponse().setResponseCode(500));
        DormeVo.notifyAddUserTag("lost");
        Received lost = backend.await("tag-added-event", "lost");
        DormeVo.notifyAddUserTag("next");
        backend.await("tag-added-event", "next");
        assertEquals(1, timesReceived(lost));
    }

    @Test
    public void queuedMessagesOutliveARestart() throws Exception {
        // The refused start is left in the queue; after the restart, the next start first sends
        // the stop of the refused session, then a start with a new session id, and the refused
        // start itself is received a second time from the saved queue.
        backend.answer("sessionstart", new MockResponse().setResponseCode(503));
        Received refused = backend.startSession("u1", null);

        // The app restarts before the retry: the queue file still holds the start.
        PricingBackend.reset();
        backend.initialize(Locale.US);
        DormeVo.notifyStartSession("u1", null);
        assertEquals(refused.header("sessionId"), backend.await("session-stop-event").header("sessionId"));
        assertNotEquals(refused.header("sessionId"), backend.await("session-start-command").header("sessionId"));
        assertEquals(2, timesReceived(refused));
    }

    /**
     * Matches on the message id, so a resent message counts once more while a different message
     * with the same content does not.
     */
    private int timesReceived(Received message) {
        int times = 0;
        for (Received r : backend.received()) {
            if (r.message.get("id").equals(message.message.get("id"))) {
                times++;
            }
        }
        return times;
    }

    @Test
    public void timestampsMadeOnTwoThreadsAtOnceStayRight() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<?>[] runs = new Future<?>[2];
        // Two dates, the epoch for t = 0 and 1700000000123 ms for t = 1, are encoded once on the
        // test thread; each worker then encodes its own date 20000 times and fails on the first
        // result that differs from that reference.
        for (int t = 0; t < 2; t++) {
            final Date date = new Date(t * 1700000000123L);
            final String alone = MessageFactory.encodeDate(date);
            runs[t] = threads.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (int i = 0; i < 20000; i++) {
                        if (!MessageFactory.encodeDate(date).equals(alone)) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
        for (Future<?> run : runs) {
            assertTrue((Boolean) run.get());
        }
        threads.shutdown();
    }

    @Test
    public void serverCookiesAreSentBackAndKept() throws Exception {
        // The first request carries no cookie; the next request must send back just "route=b7"
        // without the Max-Age attribute, and after a restart the cookie is still sent, even for
        // another user.
        backend.answer("sessionstart", new MockResponse().addHeader("Set-Cookie", "route=b7; Max-Age=3600"));
        Received start = backend.startSession("u1", null);
        assertNull(start.cookie);
        DormeVo.notifyAddUserTag("t");
        assertEquals("route=b7", backend.await("tag-added-event").cookie);

        PricingBackend.reset();
        backend.initialize(Locale.US);
        assertEquals("route=b7", backend.startSession("u2", null).cookie);
    }

    @Test
    public void logMessagesFollowTheConfiguration() {
        backend.startSession("u1", null);
        // By default errors are sent and warnings are not.
        DormeVo.notifyPaymentWallClosed();
        DormeVo.notifyAddUserTag(null);
        Received error = backend.await("diagnostics-event", "Tired to add a null tag");
        assertEquals("/logging/eventdrop", error.path);
        assertEquals("ERROR", error.payload().get("logLevel").getAsString());
        assertEquals(0, backend.count("diagnostics-event", "Detected closing a payment wall view", 300));

        JsonObject configure = new JsonObject();
        configure.addProperty("sendDiagnostics", true);
        // The answer to the "configure" tag turns on sendDiagnostics; after the "configured" tag
        // arrives, the same close is sent with level WARNING.
        backend.answer("eventdrop", PricingBackend.messages(PricingBackend.command("configure-client-command", "s", configure)));
        DormeVo.notifyAddUserTag("configure");
        // Sent once the answer to the one before has been handled.
        DormeVo.notifyAddUserTag("configured");
        backend.await("tag-added-event", "configured");
        DormeVo.notifyPaymentWallClosed();
        assertEquals("WARNING", backend.await("diagnostics-event", "Detected closing a payment wall view")
                .payload().get("logLevel").getAsString());
    }
}
