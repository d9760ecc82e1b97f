package com.dormevo.api;

import com.dormevo.api.PricingBackend.Received;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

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
    public void sessionStartGoesToTheBackend() throws Exception {
        PlayStoreBilling billing = PlayStoreBilling.install(backend.app);
        billing.addSku("gems_100", "$0.99", "USD", 990000, "100 Gems");
        backend.initialize(Locale.US);
        Received start = backend.startSession(" u1 ", new SessionConfigurationBuilder()
                .withTags(Collections.singleton("whale")).withNewUserFlag(true));
        System.out.println(backend.received());
        assertEquals("/message/sessionstart", start.path);
    }
}
