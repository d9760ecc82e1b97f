package com.dormevo.internal.scraper;

import com.dormevo.internal.PricingSession;

/**
 * A scraper whose data may arrive after the session start; it sends it through the session it is
 * given once that session has started.
 */
public abstract class BackgroundScraper implements Scraper {
    protected PricingSession pricingSession;
    protected String userId;

    public void withPricingSession(PricingSession pricingSession, String userId) {
        this.pricingSession = pricingSession;
        this.userId = userId;
    }
}
