/*
 * Records the SIM's country code and the configuration's default locale into results.localeInfo,
 * taking both from InfoUtils, and logs the resulting object.
 */
package com.dormevo.internal.scraper;

import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.dormevo.internal.LogWrapper;

import java.util.Locale;

/**
 * A scraper that takes info specific to the environment spread across App and Telephony.
 */
final class LocaleScraper implements Scraper {

	private InfoUtils infoUtils;

	LocaleScraper(InfoUtils infoUtils) {
		this.infoUtils = infoUtils;
	}

	@Override
	public final void scrape(ScraperResults results) {
		Locale deviceDefaultLocale = infoUtils.config.locale;
		String isoCountryCode = null;
		TelephonyManager telephonyMgr = infoUtils.telephonyMgr;
		// Without a telephony manager the country code stays null and is added as a JSON null.
		if (null != telephonyMgr) {
		    isoCountryCode = telephonyMgr.getSimCountryIso();
        }

		JsonObject localeInfo = new JsonObject();
		localeInfo.addProperty("simCountryIso", isoCountryCode);
		// Locale.toString gives forms such as en_US, the language and country joined by an
		// underscore.
		localeInfo.addProperty("defaultLocale", deviceDefaultLocale.toString());
		results.localeInfo = localeInfo;
		LogWrapper.debug("Locale changed: " + localeInfo.toString());
	}
}
