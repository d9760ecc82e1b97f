/*
 * Collects a snapshot of hardware, OS, display, memory, storage, telephony, network and battery
 * facts into one JsonObject and stores it in the shared ScraperResults as deviceInfo. scrape reads
 * everything synchronously in a fixed sequence. Total RAM comes from parsing /proc/meminfo in
 * scrapeTotalRam, and storage sizes go through the StatFs helpers that turn block counts into
 * whole megabytes. scrape reads the window manager and configuration from InfoUtils, and the
 * battery intent, without null checks, so these must be available. Failures in the RAM read or the
 * connectivity lookup are logged and leave those keys out instead of stopping the scrape.
 */
package com.dormevo.internal.scraper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.gson.JsonObject;
import com.dormevo.internal.LogWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DeviceScraper implements Scraper {

    /**
     * Compiled once in the constructor and reused on every scrape; group 1 is the numeric amount
     * and group 2 the unit word.
     */
    private Pattern memTotalPattern;
    private InfoUtils infoUtils;
	/**
	 * Passed through unchanged as the "wallet" property; marketKind likewise becomes "ecosystem".
	 */
	private String walletKind;
    private String marketKind;
    /**
     * Source of the telephony and connectivity services and of the sticky battery broadcast read
     * in scrape.
     */
    private final Context context;

	public DeviceScraper(InfoUtils infoUtils,
                         String walletKind,
                         String marketKind,
                         Context context) {
		this.infoUtils = infoUtils;
		this.walletKind = walletKind;
        this.marketKind = marketKind;
        this.context = context;

		// Matches e.g. "MemTotal:  1024000 kB" into amount and unit
		memTotalPattern = Pattern.compile("MemTotal:\\s+(\\d+)\\s+(\\w+)");
	}

	@Override
	public final void scrape(ScraperResults results) {
		// device related stuff
		JsonObject deviceInfo = new JsonObject();
		// Attached before any property is added, so results already holds the object, partly
		// filled, if a later step throws.
		results.deviceInfo = deviceInfo;

		// Build data
		deviceInfo.addProperty("manufacturer", Build.MANUFACTURER);
		deviceInfo.addProperty("model", Build.MODEL);
		deviceInfo.addProperty("deviceBrand", Build.BRAND);
		deviceInfo.addProperty("product", Build.PRODUCT);
		deviceInfo.addProperty("osVersion", Build.VERSION.RELEASE);  // Android release version number
		// Stored as a string, unlike the numeric display, storage and battery values below.
		deviceInfo.addProperty("sdkVersion", Integer.toString(Build.VERSION.SDK_INT));
		deviceInfo.addProperty("androidDevice", Build.DEVICE);
		deviceInfo.addProperty("androidBoard", Build.BOARD);
        deviceInfo.addProperty("androidDisplay", Build.DISPLAY);

        // wallet and market kinds this device uses
        deviceInfo.addProperty("wallet", walletKind);
        deviceInfo.addProperty("ecosystem", marketKind);

		// time info
		TimeZone tz = TimeZone.getDefault();
		// Offset at the current instant, so it includes daylight saving. Milliseconds become
		// minutes: UTC+05:30 gives 19800000 / 1000 / 60 = 330, and zones west of UTC give negative
		// values.
		deviceInfo.addProperty("utcOffsetMinutes",
				tz.getOffset((new Date()).getTime()) / 1000 / 60);
		deviceInfo.addProperty("timeZone", tz.getID());

		// size info
        // TODO: consider that these values may change with device orientation
		Display display = infoUtils.windowMgr.getDefaultDisplay();
		deviceInfo.addProperty("screenWidthPixels", display.getWidth());
		deviceInfo.addProperty("screenHeightPixels", display.getHeight());
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills the metrics object in place; xdpi and ydpi are the physical pixels per inch along
		// each axis.
		display.getMetrics(metrics);
		deviceInfo.addProperty("xDpi", metrics.xdpi);
		deviceInfo.addProperty("yDpi", metrics.ydpi);
		deviceInfo.addProperty("densityDpi", metrics.densityDpi);

		// Adds totalRAMInKB only when /proc/meminfo parses; otherwise the key is absent.
		scrapeTotalRam(deviceInfo);


		// storage
		File internalStorage = Environment.getDataDirectory();
		// StatFs reports counts of blocks; the helpers multiply them by the block size and
		// truncate the result to whole megabytes.
		StatFs internalStorageStats = new StatFs(internalStorage.getPath());
		deviceInfo.addProperty("primaryStorageTotalInMB", getTotalInMB(internalStorageStats));
		deviceInfo.addProperty("primaryStorageFreeInMB", getFreeInMB(internalStorageStats));
        File externalStorage = Environment.getExternalStorageDirectory();
        StatFs externalStorageStats = new StatFs(externalStorage.getPath());
        deviceInfo.addProperty("secondaryStorageTotalInMB", getTotalInMB(externalStorageStats));
        deviceInfo.addProperty("secondaryStorageFreeInMB", getFreeInMB(externalStorageStats));

        // Android Screen Size classification
        String screenSize;
        // The mask keeps only the size bits of screenLayout, so other layout flags do not change
        // the match; any value outside the four listed sizes maps to "UNDEFINED".
        switch (infoUtils.config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = "XLARGE";
                break;
            default:
                screenSize = "UNDEFINED";
                break;
        }

        deviceInfo.addProperty("androidScreenSize", screenSize);

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator name follows the network currently registered on, while the SIM
        // operator name follows the SIM provider; the two can differ when roaming or on a virtual
        // operator.
        deviceInfo.addProperty("carrierName", telephonyManager.getNetworkOperatorName());
        deviceInfo.addProperty("mvnoName", telephonyManager.getSimOperatorName());

        // network type info
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Stays "UNKNOWN" when there is no active network, when it is not connected, or when
            // its type is neither Wi-Fi nor mobile.
            String connectivityMode = "UNKNOWN";

            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectivityMode = "WIFI";

                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile subtypes map to labels by radio technology; any subtype not listed
                    // falls back to "UNKNOWN".
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            connectivityMode = "MOBILE_GPRS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            connectivityMode = "MOBILE_EDGE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            connectivityMode = "MOBILE_UMTS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            connectivityMode = "MOBILE_CDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            connectivityMode = "MOBILE_EVDO0";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            connectivityMode = "MOBILE_EVDOA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            connectivityMode = "MOBILE_1xRTT";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            connectivityMode = "MOBILE_HSDPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            connectivityMode = "MOBILE_HSUPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            connectivityMode = "MOBILE_HSPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            connectivityMode = "MOBILE_IDEN";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            connectivityMode = "MOBILE_EVDOB";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            connectivityMode = "MOBILE_LTE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            connectivityMode = "MOBILE_EHRPD";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            connectivityMode = "MOBILE_HSPAP";
                            break;
                        default:
                            connectivityMode = "UNKNOWN";
                    }
                }
            }

            // Reached only without an exception, so a failed lookup leaves the connectivity key
            // out entirely instead of setting it to "UNKNOWN".
            deviceInfo.addProperty("connectivity", connectivityMode);

        } catch (SecurityException ex) {
            LogWrapper.debug("scrapeConnectivity security exception " + ex.getMessage());
        } catch(Exception e) {
            LogWrapper.debug("scrapeConnectivity caught error: " + e.getMessage());
        }


        // Battery state, from the sticky battery broadcast
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The intent comes from registering a null receiver, which returns the last sticky battery
        // broadcast without subscribing to updates; a missing status extra yields -1.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Every status other than discharging counts as charging, so full, not charging, unknown
        // and a missing extra (-1) all report true.
        boolean isCharging = status != BatteryManager.BATTERY_STATUS_DISCHARGING;

        // Raw EXTRA_LEVEL value, not divided by EXTRA_SCALE, and -1 when the extra is absent.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        deviceInfo.addProperty("batteryLevel", level);
        deviceInfo.addProperty("charging", isCharging);

        results.deviceInfo = deviceInfo;
	}

	/**
	 * Read the total RAM from /proc/meminfo
     */
	private void scrapeTotalRam(JsonObject deviceInfo) {
		// The reader is closed on every return path.
		try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))),
					1024
			)) {

			String line = reader.readLine();
			// Skips lines until one starts with MemTotal; reaching end of file leaves line null.
			while (line != null && !line.startsWith("MemTotal")) {
				line = reader.readLine();
			}
			if (line == null) {
				LogWrapper.debug("No MemTotal");
				return;
			}

			// find searches anywhere in the line, so extra text around the MemTotal entry does not
			// stop a match.
			Matcher memTotalMatcher = memTotalPattern.matcher(line);
			if (!memTotalMatcher.find()) {
				LogWrapper.debug("memTotalMatcher did not match: "+line);
				return;
			}

			if (memTotalMatcher.groupCount() != 2) {
				LogWrapper.debug("memTotalMatcher number of groups: "+line);
				return;
			}

			// The amount is normalised to kilobytes: "MemTotal: 2048 MB" becomes 2048 * 1024 =
			// 2097152, a kB amount is kept as is, and any other unit adds nothing.
			int memTotal = Integer.parseInt(memTotalMatcher.group(1));
			String unit = memTotalMatcher.group(2);
			if (unit.equalsIgnoreCase("mb")) {
				memTotal *= 1024;
			} else if (unit.equalsIgnoreCase("gb")) {
				memTotal *= 1024 * 1024;
			} else if (!unit.equalsIgnoreCase("kb")) {
				LogWrapper.debug("Unexpected memory unit: "+unit);
				return;
			}
			deviceInfo.addProperty("totalRAMInKB", memTotal);
		} catch (IOException e) {
			// Only IO failures are caught here; the RAM key is then left out.
			LogWrapper.debug("IOException reading /proc/meminfo");
		}
	}

	/**
	 * The block size and count are widened to long before multiplying, so the byte product does
	 * not overflow int.
	 */
	private static int getTotalInMB(StatFs stat) {
		long blockSize = stat.getBlockSize();
		long totalSize = stat.getBlockCount();
		return blocksToMB(totalSize, blockSize);
	}

	/**
	 * Uses available blocks, which leave out blocks reserved for the system, so this can be lower
	 * than the filesystem's free block count.
	 */
	private static int getFreeInMB(StatFs stat) {
		long blockSize = stat.getBlockSize();
		long availSize = stat.getAvailableBlocks();
		return blocksToMB(availSize, blockSize);
	}

	private static int blocksToMB(long blockCount, long blockSize) {
		// Integer division truncates: 1000000 blocks of 4096 bytes are 4096000000 bytes, giving
		// 3906 MB, not 3906.25.
		return (int)(blockCount * blockSize / 1024L / 1024L);
	}
}
