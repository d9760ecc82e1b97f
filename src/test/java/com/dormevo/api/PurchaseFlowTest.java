package com.dormevo.api;

import com.dormevo.api.PricingBackend.Received;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A payment wall shown, a purchase made, the wall closed. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    private PricingBackend backend;
    private PlayStoreBilling billing;

    @Before
    public void setUp() throws Exception {
        backend = new PricingBackend();
        billing = PlayStoreBilling.install(backend.app);
        // 990000 micros is 0.99 in the given currency, matching the "$0.99" price that the SKU
        // details must carry.
        billing.addSku("gems_100", "$0.99", "USD", 990000, "100 Gems");
        backend.initialize(Locale.US);
    }

    @After
    public void tearDown() {
        PricingBackend.reset();
    }

    @Test
    public void purchaseFlowReportsEachStepAndHoldsTheSession() {
        backend.startSession("u1", null);
        DormeVo.getCurrentPaymentWalls();

        DormeVo.notifyPaymentWallDisplayed("store", "shop");
        // Each await takes the first matching message whose id no earlier await returned, waiting
        // up to 15 s, so the same typeref can be awaited again for a later display.
        Received details = backend.await("update-sku-details");
        assertTrue(details.message.getAsJsonArray("payload").get(0).getAsString().contains("\"price\":\"$0.99\""));
        Received viewed = backend.await("payment-wall-viewed-event");
        String lifecycleId = viewed.header("lifecycleId");

        // Session start and stop wait until the wall is closed.
        Object open = DormeVo.currentSession;
        // While the wall is open both calls are held back, so the session stays the very same
        // object; assertSame checks identity, not equality.
        DormeVo.notifyStartSession("u2", null);
        DormeVo.notifyStopSession();
        assertSame(open, DormeVo.currentSession);

        DormeVo.notifyPurchaseStarted("store", 2);
        Received started = backend.await("ecosystem-payment-method-viewed-event");
        assertEquals("shop", started.payload().get("paymentWallContext").getAsString());
        assertEquals(2, started.payload().get("displayPosition").getAsInt());
        DormeVo.notifyPurchaseSucceded("gems_100", "store", 2, "{\"orderId\":\"o-1\"}", "signature");
        Received validate = backend.await("validate-google-play-purchase-command");
        // The recorded path drops the leading "/" and program id from the request path, leaving
        // "/message/validate".
        assertEquals("/message/validate", validate.path);
        assertEquals("signature", validate.payload().get("signature").getAsString());
        assertEquals(lifecycleId, validate.header("lifecycleId"));
        DormeVo.notifyPaymentWallClosed();
        assertEquals(lifecycleId, backend.await("payment-wall-closed-event").header("lifecycleId"));

        // A new display opens a new lifecycle and asks no prices already known.
        DormeVo.notifyPaymentWallDisplayed("store", null);
        assertFalse(lifecycleId.equals(backend.await("payment-wall-viewed-event").header("lifecycleId")));
        DormeVo.notifyPaymentWallClosed();
        assertEquals(1, backend.count("update-sku-details", 300));
        assertEquals(List.of(List.of("gems_100"), List.of("gems_100")), billing.queries);

        DormeVo.notifyStopSession();
        assertNull(DormeVo.currentSession);
    }

    @Test
    public void closingWithoutADisplayOnlyWarns() {
        backend.startSession("u1", null);
        DormeVo.notifyPurchaseStarted(null, 0);
        DormeVo.notifyPaymentWallClosed();
        assertEquals(0, backend.count("payment-wall-closed-event", 300));
        // A zero wait counts at once; the 300 ms wait just before already let any late event
        // arrive.
        assertEquals(0, backend.count("ecosystem-payment-method-viewed-event", 0));
    }
}
