package com.dormevo.internal.scraper;

/**
 * Adds what it finds, or the errors it met, to the results of a session start.
 */
public interface Scraper {
    void scrape(ScraperResults results);
}
