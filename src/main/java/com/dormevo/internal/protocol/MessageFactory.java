/*
 * Builds the JSON messages of a client protocol with Gson. Each event or command builder fills a
 * payload object or array and hands it to buildMessage, which wraps it as an object holding
 * "typeref" and "payload". Headers are built separately: buildSRMessageHeader nests identifiers as
 * {"value": ...} objects, and appendTransmistionInfoToHeader then adds the device sequence, the
 * time zone offset and an empty transmissionInfo node, which setMessageSentAtTime later fills and
 * so requires. A header and id are then attached to a single message, or to an envelope wrapping a
 * list of messages, and dates go through two shared formatters that are each used under a lock.
 */
package com.dormevo.internal.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.dormevo.internal.config.Configuration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Every member is static, so callers use the class directly and no instance state exists.
 */
public final class MessageFactory {
    // Same pattern as localDateFormat, but always formatted in UTC
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }};
    /**
     * The formatter takes the JVM default time zone at construction, so for an instant at 12:00
     * UTC in a +0200 zone this gives "...T14:00:00.000+0200", while dateFormat gives
     * "...T12:00:00.000+0000".
     */
    private static final DateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

    /**
     * Returns a fresh random UUID string; it is unrelated to generateTraceId, which draws its own.
     */
    public static String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    public static String generateTraceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Identifiers travel as nested objects such as {"value": "abc"}, not as bare strings; a null
     * id becomes a JSON null under "value".
     */
    private static JsonObject buildAbstractId(String abstractId) {
        JsonObject object = new JsonObject();
        object.addProperty("value", abstractId);
        return object;
    }

    /**
     * The four main ids are wrapped even when null, but lifecycleId is added only for a non-null
     * value, so its absence marks a message without a lifecycle.
     */
    public static JsonObject buildSRMessageHeader(String userId, String messageLifecycleId, String sessionId, String programId, String traceId, String installationId, String localTime, long sessionStartDelta) {
        JsonObject header = new JsonObject();

        header.add("userId", buildAbstractId(userId));
        header.add("programId", buildAbstractId(programId));
        header.add("installationId", buildAbstractId(installationId));
        header.add("traceId", buildAbstractId(traceId));

        header.addProperty("sessionId", sessionId);
        header.addProperty("sessionStartDelta", sessionStartDelta);
        header.addProperty("localTime", localTime);

        if (messageLifecycleId != null) {
            header.add("lifecycleId", buildAbstractId(messageLifecycleId));
        }

        return header;
    }

    /**
     * Mutates the given message in place; an existing "id" or "header" key is replaced.
     */
    public static void appendHeaderAndMessageIdtoMessage(JsonObject message, JsonObject header, String messageId) {
        message.add("id", buildAbstractId(messageId));
        message.add("header", header);
    }

    // SimpleDateFormat is not thread-safe: each formatter is used under its own lock.
    public static String encodeLocaleDate(Date date) {
        synchronized (localDateFormat) {
            return localDateFormat.format(date);
        }
    }

    public static String encodeDate(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Yields Locale.toString, for example "en_US", and passes null through instead of failing.
     */
    public static String encodeLocale(Locale locale) {
        return locale != null ? locale.toString() : null;
    }

    /**
     * Mutates and returns the same header; transmissionInfo is left empty here so that
     * setMessageSentAtTime can add "sentAt" at the moment of sending.
     */
    public static JsonObject appendTransmistionInfoToHeader(JsonObject header, Configuration configuration) {
        JsonObject deviceSequenceNode = new JsonObject();
        JsonObject transmissionInfoNode = new JsonObject();

        Date date = new Date();

        // The timestamp is always in UTC, independent of the device zone reported in
        // timezoneOffset.
        deviceSequenceNode.addProperty("timestamp", encodeDate(date));
        deviceSequenceNode.addProperty("sequence", configuration.getSequenceNumber());

        // Offset of the device's default time zone from UTC, in minutes
        TimeZone tz = TimeZone.getDefault();
        // getOffset includes daylight saving at the current instant; milliseconds are divided down
        // to minutes, so a +05:30 zone gives 19800000 / 1000 / 60 = 330 and a -05:00 zone gives
        // -300.
        header.addProperty("timezoneOffset", tz.getOffset(new Date().getTime()) / 1000 / 60);

        header.add("deviceSequence", deviceSequenceNode);
        header.add("transmissionInfo", transmissionInfoNode);

        return header;
    }

    public static JsonObject setMessageSentAtTime(JsonObject msg, Date timestamp) {
        // Requires header.transmissionInfo to exist as an object, as left by
        // appendTransmistionInfoToHeader; without it the get returns null and the chained call
        // throws.
        JsonObject transmissionInfo = msg.get("header").getAsJsonObject().get("transmissionInfo").getAsJsonObject();
        transmissionInfo.addProperty("sentAt", encodeDate(timestamp));
        return msg;
    }


    /**
     * Common wrapper for every typed builder below; the payload may be an object, an array or an
     * empty object.
     */
    public static JsonObject buildMessage(JsonElement payload, String typeref) {
        JsonObject message = new JsonObject();
        message.addProperty("typeref", typeref);
        message.add("payload", payload);
        return message;
    }

    /**
     * Each detail becomes a JSON string element in list order; an empty list yields an empty array
     * payload.
     */
    public static JsonObject buildUpdateSkuDetails(List<String> details) {
        JsonArray payload = new JsonArray();
        for (String s : details) {
            payload.add(new JsonPrimitive(s));
        }
        return buildMessage(payload, "update-sku-details");
    }

    public static JsonObject buildValidatePurchaseCommand(String paymentWallId, String paymentWallContext, int displayPosition, String googlePurchaseData, String signature) {
        JsonObject payload = new JsonObject();
        payload.addProperty("paymentWallId", paymentWallId);
        payload.addProperty("paymentWallContext", paymentWallContext);
        payload.addProperty("displayPosition", displayPosition);
        payload.addProperty("purchaseData", googlePurchaseData);
        payload.addProperty("signature", signature);
        // The Play purchase data is stored under the shorter key "purchaseData".
        return buildMessage(payload, "validate-google-play-purchase-command");
    }

    /**
     * Amount is a primitive, but balance is boxed, so a null balance is written as JSON null;
     * outcome is fixed to "SUCCESS" by this builder.
     */
    public static JsonObject buildCurrencyIncreaseEvent(String referenceCode, long amount, Long balance, String reason, String purchaseId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("referenceCode", referenceCode);
        payload.addProperty("amount", amount);
        payload.addProperty("balance", balance);
        payload.addProperty("reason", reason);
        payload.addProperty("outcome", "SUCCESS");
        if (purchaseId != null) {
            // The purchase id uses the nested id form, unlike the plain string fields of the
            // payload.
            payload.add("purchaseId", buildAbstractId(purchaseId));
        }
        return buildMessage(payload, "currency-increase-completed-event");
    }

    /**
     * Both amount and balance are boxed here and may be null; the optional itemName is a plain
     * string rather than a nested id.
     */
    public static JsonObject buildCurrencyDecreaseEvent(String referenceCode, Long amount, Long balance, String reason, String itemName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("referenceCode", referenceCode);
        payload.addProperty("amount", amount);
        payload.addProperty("balance", balance);
        payload.addProperty("reason", reason);
        payload.addProperty("outcome", "SUCCESS");
        if(itemName != null){
            payload.addProperty("itemName", itemName);
        }
        return buildMessage(payload, "currency-decrease-completed-event");
    }

    /**
     * Uses the caller's object as the payload and adds "tags" and "keyValues" to it, replacing any
     * existing keys; tags and keyValues must not be null, since both are iterated.
     */
    public static JsonObject buildSessionStartCommand(JsonObject batchScraper, Set<String> tags, Map<String, String> keyValues) {
        JsonArray tagsPayload = new JsonArray();
        for (String tag : tags) {
            tagsPayload.add(new JsonPrimitive(tag));
        }

        JsonObject keyValuePayload = new JsonObject();
        // Keys are written in the map's iteration order; a null map value becomes a JSON null.
        for (String key : keyValues.keySet()) {
            keyValuePayload.addProperty(key, keyValues.get(key));
        }

        batchScraper.add("tags", tagsPayload);
        batchScraper.add("keyValues", keyValuePayload);
        return buildMessage(batchScraper, "session-start-command");
    }

    public static JsonObject buildSessionStopEvent(Long durationOfSession) {
        JsonObject payload = new JsonObject();
        // The value is stored under "seconds" exactly as given, with no unit conversion.
        payload.addProperty("seconds", durationOfSession);

        return buildMessage(payload, "session-stop-event");
    }

    public static JsonObject buildAttributationEvent(String provider, String attributionJson) {
        JsonObject payload = new JsonObject();
        payload.addProperty("provider", provider);
        // The attribution data stays a string, so it appears escaped inside the payload rather
        // than as nested JSON.
        payload.addProperty("attributionJson", attributionJson);

        return buildMessage(payload, "attribution-event");
    }

    /**
     * Returns a bare payload without typeref, unlike the event builders; displayPosition is left
     * out entirely when null.
     */
    public static JsonObject buildPaymentWallViewedPayload(String paymentWallPackageId, String paymentWallKey, String paymentWallContext, String paymentWallId, Integer displayPosition) {
        JsonObject payload = new JsonObject();
        payload.addProperty("paymentWallPackageId", paymentWallPackageId);
        payload.addProperty("paymentWallKey", paymentWallKey);
        payload.addProperty("paymentWallContext", paymentWallContext);
        payload.addProperty("paymentWallId", paymentWallId);
        if (displayPosition != null) {
            payload.addProperty("displayPosition", displayPosition);
        }

        return payload;
    }

    public static JsonObject buildTagAddedEvent(String tag) {
        JsonObject payload = new JsonObject();
        payload.addProperty("tag", tag);

        return buildMessage(payload, "tag-added-event");
    }

    public static JsonObject buildTagRemovedEvent(String tag) {
        JsonObject payload = new JsonObject();
        payload.addProperty("tag", tag);
        return buildMessage(payload, "tag-removed-event");
    }

    public static JsonObject buildAdvertisingEvent(String advertisingId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("advertisingId", advertisingId);

        return buildMessage(payload, "advertising-info-event");
    }

    /**
     * The fixed statistics are stored as numbers, and the flag records whether the figures are
     * stale.
     */
    public static JsonObject buildPlayerStatsEvent(float averageSessionLength, float churnProbability, int daysSinceLastPlayed, int numberOfPurchases, int numberOfSessions, float sessionPercentile, float spendPercentile, float spendProbability, float highSpenderProbability, float totalSpendNext28Days, Map<String, Object> additionalPredictions, boolean isStale) {
        JsonObject payload = new JsonObject();
        payload.addProperty("averageSessionLength", averageSessionLength);
        payload.addProperty("churnProbability", churnProbability);
        payload.addProperty("daysSinceLastPlayed", daysSinceLastPlayed);
        payload.addProperty("numberOfPurchases", numberOfPurchases);
        payload.addProperty("numberOfSessions", numberOfSessions);
        payload.addProperty("sessionPercentile", sessionPercentile);
        payload.addProperty("spendPercentile", spendPercentile);
        payload.addProperty("spendProbability", spendProbability);
        payload.addProperty("highSpenderProbability", highSpenderProbability);
        payload.addProperty("totalSpendNext28Days", totalSpendNext28Days);
        payload.addProperty("isStale", isStale);

        // Each extra value is converted with toString, so 0.5 is sent as the string "0.5"; values
        // must be non-null, and a key equal to a fixed field such as "churnProbability" overwrites
        // it because it is added later.
        for (String key : additionalPredictions.keySet()) {
            payload.addProperty(key, additionalPredictions.get(key).toString());
        }

        return buildMessage(payload, "player-stats-event");
    }

    /**
     * Builds one command entry; buildKeyValueCommand sends such entries inside an array.
     */
    public static JsonObject buildKeyValueCommandPayload(String command, String key, String value, String valueType, String reason) {
        JsonObject payload = new JsonObject();
        payload.addProperty("command", command);
        payload.addProperty("key", key);
        payload.addProperty("value", value);
        payload.addProperty("valueType", valueType);
        payload.addProperty("reason", reason);
        return payload;
    }

    /**
     * Batch form: the caller supplies an array of entries built by buildKeyValueCommandPayload.
     */
    public static JsonObject buildKeyValueCommand(JsonArray payload) {
        return buildMessage(payload, "key-value-command");
    }

    /**
     * Single-command form, sending a one-element array so that the payload matches the batch form.
     */
    public static JsonObject buildKeyValueCommand(String command, String key, String value, String valueType, String reason) {
        JsonArray payload = new JsonArray();
        payload.add(MessageFactory.buildKeyValueCommandPayload(command, key, value, valueType, reason));
        return buildMessage(payload, "key-value-command");
    }

    public static JsonObject buildRefreshPaymentWallMessage() {
        // The event carries no data, so its payload is an empty object.
        return buildMessage(new JsonObject(), "refresh-payment-wall-event");
    }

    /**
     * The timestamp arrives already formatted and is stored as a string.
     */
    public static JsonObject buildDiagnosticsEvent(String logLevel, String logMessage, String logTimestamp) {
        JsonObject payload = new JsonObject();
        payload.addProperty("logLevel", logLevel);
        payload.addProperty("logMessage", logMessage);
        payload.addProperty("logTimestamp", logTimestamp);

        return buildMessage(payload, "diagnostics-event");
    }

    /**
     * Each activity value is stored unchanged under its own key.
     */
    public static JsonObject buildDetectedActivity(int inVehicle, int onBicycle, int onFoot, int running, int still, int tilting, int unknown, int walking) {
        JsonObject payload = new JsonObject();
        payload.addProperty("inVehicle", inVehicle);
        payload.addProperty("onBicycle", onBicycle);
        payload.addProperty("onFoot", onFoot);
        payload.addProperty("running", running);
        payload.addProperty("still", still);
        payload.addProperty("tilting", tilting);
        payload.addProperty("unknown", unknown);
        payload.addProperty("walking", walking);

        return buildMessage(payload, "detected-activity-event");
    }

    public static JsonObject buildSessionStartTimeDiff(long timeDelta) {
        JsonObject payload = new JsonObject();
        payload.addProperty("value", timeDelta);
        // The reference code is fixed, so only the delta varies between these events.
        payload.addProperty("referenceCode", "timeDiff");
        return buildMessage(payload, "session-start-time-diff-event");
    }

    /**
     * Produces the same typeref and payload shape as buildMessage, plus a header and id; messages
     * keep list order, and an empty list yields an empty "messages" array.
     */
    public static JsonObject buildTransmissionEnvelope(JsonObject header, String messageId, List<JsonObject> messagesToEnvelope) {
        JsonArray messages = new JsonArray();
        for (JsonObject message : messagesToEnvelope) {
            messages.add(message);
        }

        JsonObject retMessage = new JsonObject();
        retMessage.add("header", header);
        retMessage.add("id", buildAbstractId(messageId));

        JsonObject payload = new JsonObject();
        payload.add("messages", messages);

        retMessage.add("payload", payload);
        retMessage.addProperty("typeref", "transmission-envelope-event");

        return retMessage;

    }

    /**
     * Mutates and returns the same object, so it chains onto buildPaymentWallViewedPayload.
     */
    public static JsonObject appendPaymentWallOrigin(JsonObject paymentWall, String origin) {
        paymentWall.addProperty("origin", origin);
        return paymentWall;
    }
}
