/*
 * Keeps attribution data from the server, caching it in memory and in a key-value store, and gives
 * copies of it to callers' handlers. Requests from getAttributionData are queued on the postable
 * worker. If no data is cached, the handler waits and the controller's sender is activated. The
 * sender can check shouldRequestAttributionData and call updateAttributionData, which posts to the
 * endpoint, stores a successful reply and notifies the waiting handlers. setController must be
 * called before either of those paths reaches the controller.
 */
package net.pellato.sdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributionDataManager {

    private SingularLog log;

    private static final String ATTRIBUTION_DATA_NAMESPACE = "AttributionData";
    protected static final String ATTRIBUTION_DATA_KEY = "CurrentAttributionData";

    private Controller controller;

    private final KeyValueStore key_value_store;
    protected PostableWorker postableWorker;
    private EventReporter eventReporter;
    /**
     * Read from the manifest, with the built-in URL as the default when the attribute is absent.
     */
    private String getAttributionDataEndpoint;

    /**
     * Handlers queued until data is cached; notifyHandlers empties the list once they have all
     * been called.
     */
    private ArrayList<AttributionDataHandler> waiting_handlers;
    private JSONObject cachedAttributionData;
    /**
     * Becomes true the first time getAttributionData runs. Until then, updateAttributionData skips
     * the request and shouldRequestAttributionData reports false.
     */
    private boolean initialized;
    private boolean should_request_attribution_data;

    public AttributionDataManager(NewInjector injector, EventReporter eventReporter,
                                  SingularLog log, ManifestHelper manifestHelper) {

        this.log = log;

        cachedAttributionData = null;
        initialized = false;
        should_request_attribution_data = false;

        key_value_store = injector.generateKeyValueStore(ATTRIBUTION_DATA_NAMESPACE);
        postableWorker = injector.generatePostableWorker("AttributionDataManager");
        waiting_handlers = new ArrayList<AttributionDataHandler>();
        this.eventReporter = eventReporter;
        getAttributionDataEndpoint =  manifestHelper.tryToGetManifestAttributeString("net.pellato.get_attribution_data_endpoint",
                "https://t-api.pellato.net/v2/get_attribution_data");
    }

    public void startWorker() {
        postableWorker.start();
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public void getAttributionData(final AttributionDataHandler handler) {
        postableWorker.postNow(new Runnable() {
            @Override
            public void run() {
                // The stored copy is read only on the first call; a missing key logs and leaves
                // the cache null, which leads to a server request below.
                if (!initialized) {
                    try {
                        cachedAttributionData = key_value_store.getJson(ATTRIBUTION_DATA_KEY);
                    } catch (KeyNotFoundException e) {
                        log.e("singular_sdk", "getAttributionData: KeyNotFoundException", e);
                    }
                }
                initialized = true;

                waiting_handlers.add(handler);

                if (cachedAttributionData != null) {
                    notifyHandlers();
                } else {
                    should_request_attribution_data = true;
                    // A zero delay asks the sender to run at once so the request is not held back.
                    controller.activateSender(0L);
                }
            }
        });
    }

    private void notifyHandlers() {
        postableWorker.postNow(new Runnable() {
            @Override
            public void run() {
                // Each handler gets its own copy, parsed again from the cached string, so a
                // handler that edits its object changes neither the cache nor other handlers'
                // copies.
                for (final AttributionDataHandler handler : waiting_handlers) {
                    JSONObject copy;
                    try {
                        copy = new JSONObject(cachedAttributionData.toString());
                    } catch (JSONException e) {
                        log.e("singular_sdk", "notifyHandlers: JSONException", e);
                        // An early return here skips the clear below, so every handler stays
                        // queued.
                        return;
                    }
                    try {
                        handler.handle(copy);
                    } catch (RuntimeException e) {
                        log.e("singular_sdk", "notifyHandlers: exception when in getAttributionData handler", e);
                    }
                }
                waiting_handlers.clear();
            }
        });
    }

    /**
     * True only after a getAttributionData call has found no cached data and before a successful
     * response arrives.
     */
    public boolean shouldRequestAttributionData() {
        if (initialized)
            return should_request_attribution_data;
        return false;
    }

    /**
     * True means the sender need not retry and false means it should. Failures while building the
     * request return true, while a null response or a non-2xx code returns false. For example,
     * code 200 caches the reply and returns true, and code 500 returns false with the flag left
     * set.
     */
    public boolean updateAttributionData(JSONObject basicData) {
        // attribution data is not in use, return true so that sender doesn't wait for it
        if (!initialized)
            return true;

        JSONObject advertisingIdInfo;
        try {
            advertisingIdInfo = controller.initEvent("GET_ATTRIBUTION_DATA", true);
        } catch (JSONException e) {
            log.e("singular_sdk", "updateAttributionData: JSONException", e);
            return true;
        }

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(advertisingIdInfo);

        Pair<Integer, JSONObject> response;
        try {
            response = eventReporter.sendPostRequest(basicData, jsonArray, getAttributionDataEndpoint);
        } catch (InvalidArgumentException e) {
            log.e("singular_sdk", "updateAttributionData: InvalidArgumentException", e);
            return true;
        }

        if (response == null) {
            log.e("singular_sdk", "updateAttributionData: sendPostRequest returned null");
            return false;
        }

        Integer responseCode = response.first;
        log.d("singular_sdk", String.format("senderRunnable: responseCode = %d", responseCode));

        JSONObject responseJSONObject = response.second;
        if (responseCode >= 200 && responseCode < 300) {
            // successful get of attribution data
            should_request_attribution_data = false;
            cachedAttributionData = responseJSONObject;
            key_value_store.put(ATTRIBUTION_DATA_KEY, cachedAttributionData);
            log.forDeveloper("Received attribution data!");
            notifyHandlers();
            return true;
        }
        // keep should_request_attribution_data true, to try again later
        log.forDeveloper("Failed retrieving attribution data, will try again later");
        return false;
    }

    /**
     * Clears both copies on the worker; initialized stays true, so the next getAttributionData
     * finds no cache and asks the server again.
     */
    public void revokeAttributionData() {
        postableWorker.postNow(new Runnable() {
            @Override
            public void run() {
                cachedAttributionData = null;
                key_value_store.delete(ATTRIBUTION_DATA_KEY);
            }
        });
    }
}
