/*
 * Holds version strings for this integration and its supported SDK range, and passes JSON to the
 * shared base transform.
 */
package com.dralatec.traceback.integrations.fuse;

import org.json.JSONObject;

public final class TracebackFuse extends BaseIntegration {

	public static final String INTEGRATION_VERSION = "2.3.2";
	public static final String SDK_MIN_SUPPORTED_VERSION = "2.8.0";
	public static final String SDK_MAX_SUPPORTED_VERSION = "2.11.0";


	/**
	 * Adds no logic of its own, so null handling and the result depend on transformJson.
	 */
	public static JSONObject prepareJson(JSONObject json) {
		return BaseIntegration.transformJson(json);
	}
}
