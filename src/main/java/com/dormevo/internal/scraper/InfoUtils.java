/*
 * Reads the device configuration and the telephony and window services from a Context once, at
 * construction, and keeps them in package-private final fields that code in this package reads.
 */
package com.dormevo.internal.scraper;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

/**
 * The device's configuration and system services that the scrapers read.
 */
public class InfoUtils {
    final Configuration config;
    final TelephonyManager telephonyMgr;
    final WindowManager windowMgr;

    public InfoUtils(Context context) {
        this.config = context.getResources().getConfiguration();
        this.telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
