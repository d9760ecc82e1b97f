/*
 * Keeps one user's pricing session with the backend. The public notify methods turn app events
 * (balance changes, tags, attribution, key values, payment wall display, purchase and close) into
 * JSON messages through MessageFactory. Each message is then stamped with a header by
 * appendHeaderAndMessageIdtoMessage and queued in the buffer. Nothing leaves the buffer until
 * sendSessionStart has run; after that, sendBuffer passes each message to the MessageStation,
 * either directly or in a batch depending on its isHighPriority flag. Server replies come back
 * through processMessage, which updates the shared Configuration, installs validated payment wall
 * packages and fills userAttributesMap. lifecycleId and paymentWallContext are set by a payment
 * wall display and cleared on close, so every event in between carries the same lifecycle.
 */
package com.dormevo.internal;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dormevo.api.PaymentWallAdListener;
import com.dormevo.api.constants.AttributionProvider;
import com.dormevo.api.constants.BalanceDecreaseReason;
import com.dormevo.api.constants.BalanceIncreaseReason;
import com.dormevo.api.paymentwall.PaymentWall;
import com.dormevo.api.paymentwall.PaymentWallContainer;
import com.dormevo.api.paymentwall.PaymentWallSlot;
import com.dormevo.internal.config.Configuration;
import com.dormevo.internal.paymentwall.PaymentWallAdProviderImpl;
import com.dormevo.internal.paymentwall.PaymentWallContainerImpl;
import com.dormevo.internal.paymentwall.PaymentWallPackageValidator;
import com.dormevo.internal.protocol.MessageFactory;
import com.dormevo.internal.scraper.ScraperDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Implements MessageStationDelegate so that messages from the server reach processMessage once the
 * constructor has registered this instance with the station.
 */
public final class PricingSession
implements MessageStationDelegate
{

    //Artifact passed from constructor
    final String userId;
    private final String installationId;
    /**
     * Compared with the sessionId in each server message header, so that the round-trip timing
     * message is only sent for replies that belong to this session.
     */
    private final String sessionId;
    private final String programId;
    private MessageStation messageStation;
    final ScraperDispatcher scraperDispatcher;
    private MessageFactory messageFactory;
    private final Configuration configuration;
    public final ScheduledThreadPoolExecutor interalThread;

    //Object that give us access to the Paymentwall
    //which we use to process pricingWall commands
    private final PaymentWallAdProviderImpl paymentWallAdProvider;

    //object to convert objects to json
    private Gson gson;
    /**
     * Its pricingSession field is pointed back at this session in the constructor; it is asked to
     * report prices for shown SKUs when a payment wall is displayed.
     */
    private GoogleProductService googleProductService;

    //when lifecycleId is not null, it means
    //we have a PaymentWall displayed currently on screen.
    //Every event sent while the PaymentWall is opened
    //carries this lifecycleId
    String lifecycleId;
    /**
     * Taken from the first display call of a lifecycle, reused by purchase events and cleared on
     * close.
     */
    private String paymentWallContext;

    //keep track of when the session started
    private final long sessionStartTime = SystemClock.elapsedRealtime();

    //attributes set by the server through key-value commands
    public HashMap<String,String> userAttributesMap = new HashMap<String,String>();

    /**
     * Makes sure the session start time difference is sent at most once, on the first
     * install-new-payment-walls-command that carries this session's id.
     */
    private boolean sentSessionRountTripMessage = false;
    /**
     * Stays false until sendSessionStart runs; while it is false, every send call only queues its
     * message.
     */
    private boolean hasSentSessionStart = false;
    /**
     * Holds outgoing messages in call order until the session start has gone out; sendBuffer
     * empties it after each flush.
     */
    private LinkedList<JsonObject> buffer = new LinkedList<JsonObject>();


    /**
     * Only wires collaborators in both directions and sends nothing; the station, the product
     * service and LogWrapper all get a reference back to this session, and the first outgoing
     * message is the one given to sendSessionStart.
     */
    public PricingSession(String userId, String installationId, String programId, String sessionId, MessageStation messageStation, MessageFactory messageFactory, ScraperDispatcher scraperDispatcher, PaymentWallAdProviderImpl paymentWallAdProvider, Gson gson, GoogleProductService googleProductService, Configuration configuration, ScheduledThreadPoolExecutor internalThread)
    {
        this.userId = userId;
        this.installationId = installationId;
        this.sessionId = sessionId;
        this.programId = programId;
        this.messageStation = messageStation;
        this.messageFactory = messageFactory;
        this.scraperDispatcher = scraperDispatcher;
        this.paymentWallAdProvider = paymentWallAdProvider;
        this.gson = gson;
        this.googleProductService = googleProductService;
        this.configuration = configuration;
        this.interalThread = internalThread;

        this.messageStation.setDelegate(this);
        this.googleProductService.pricingSession = this;

        LogWrapper.setPricingSession(this);
    }

    /**
     * This method sends a message to the backend telling it that
     * this session has stopped
     */
    public synchronized void stopSession() {
        LogWrapper.debug("Stopping session: " + this);
        //seconds since the session started
        long timeOfSession = (SystemClock.elapsedRealtime() - this.sessionStartTime)/1000;
        JsonObject sessionStopMessage = MessageFactory.buildSessionStopEvent(timeOfSession);
        // Queued before the station is stopped, so it is handed over while the station still runs;
        // it leaves the buffer only if the session start was already sent.
        this.send(sessionStopMessage, this.lifecycleId);
        this.messageStation.stop();
    }

    public synchronized void notifyXPChanged(long newXPValue) {
        // XP, level and health reuse the currency increase event with a fixed reference code, an
        // increase of 0 and the new value as the balance. They are sent as low priority, so they
        // go to the batch instead of out directly.
        JsonObject payload = MessageFactory.buildCurrencyIncreaseEvent("SR_XP", 0, newXPValue, "BALANCE_ADJUSTMENT", null);
        this.send(payload,this.lifecycleId, false);
    }

    public synchronized void  notifyLevelChanged(long newLevelChanged) {
        JsonObject payload = MessageFactory.buildCurrencyIncreaseEvent("SR_LEVEL", 0, newLevelChanged, "BALANCE_ADJUSTMENT", null);
        this.send(payload,this.lifecycleId, false);
    }

    public synchronized void notifyHealthChanged(long newHealthValue) {
        JsonObject payload = MessageFactory.buildCurrencyIncreaseEvent("SR_HEALTH", 0, newHealthValue, "BALANCE_ADJUSTMENT", null);
        this.send(payload,this.lifecycleId, false);
    }

    public synchronized void notifyBalance(String referenceCode, long newBalance) {
        // A null reference code is only logged and nothing is queued; otherwise the absolute
        // balance is sent as a zero-amount BALANCE_ADJUSTMENT.
        if (referenceCode == null) {
            LogWrapper.error( "Attempting to notify balance with a null " +
                  " reference code");
        } else {
            String reason = "BALANCE_ADJUSTMENT";
            JsonObject payload = MessageFactory.buildCurrencyIncreaseEvent(referenceCode, 0,
                    newBalance, reason, null);
            this.send(payload,this.lifecycleId,false);
        }
    }

    public synchronized void notifyBalanceIncrease(String referenceCode, long increaseAmount, long newBalance, BalanceIncreaseReason balanceIncreaseReason) {
        // The null checks run before the amount check. A zero amount passes, and the enum's name()
        // becomes the reason string on the wire.
        if (referenceCode == null || balanceIncreaseReason == null) {
            LogWrapper.error("Attempting to notify of increase balance " +
                  "with a null reference code or reason");
        } else if (increaseAmount < 0) {
            LogWrapper.error("Attempting to increase balance with a negative amount (" + increaseAmount + ")");
        } else {
            JsonObject payload = MessageFactory.buildCurrencyIncreaseEvent(referenceCode, increaseAmount,
                    newBalance, balanceIncreaseReason.name(), null);
            this.send(payload,this.lifecycleId,false);
        }
    }

    /**
     * Same as notifyBalanceIncrease, but the reason is fixed to "PURCHASE" and the orderId, which
     * must not be null, is carried in the event.
     */
    public synchronized void notifyBalanceIncreaseAfterPurchase(String referenceCode, long increaseAmount, long newBalance, String orderId) {
        if (referenceCode == null) {
            LogWrapper.error("Attempting to notify of increase balance with a null reference code");
        } else if (orderId == null) {
            LogWrapper.error("Attempting to notify of increase balance of purchase with a null orderId");
        } else if (increaseAmount < 0){
            LogWrapper.error("Attempting to increase balance with a negative amount (" + increaseAmount + ")");
        } else {
            JsonObject payload = MessageFactory.buildCurrencyIncreaseEvent(referenceCode, increaseAmount,
                    newBalance, "PURCHASE", orderId);
            this.send(payload,this.lifecycleId,false);
        }
    }

    public synchronized void notifyBalanceDecrease(String referenceCode, long decreaseAmount, long newBalance, String awardedItemName, BalanceDecreaseReason balanceDecreaseReason) {
        if (referenceCode == null || balanceDecreaseReason == null) {
            LogWrapper.error("Attempting to notify of decrease balance with a null reference code or reason");
        } else if (decreaseAmount < 0) {
            LogWrapper.error("Attempting to decrease balance with a negative amount (" + decreaseAmount + ")");
        } else {
            // A SPEND without an item name is still sent; the missing name only produces an info
            // log.
            if (balanceDecreaseReason == BalanceDecreaseReason.SPEND && awardedItemName == null) {
                LogWrapper.info("itemName is null for a spend reason, please set the itemName parameter");
            }

            JsonObject decreaseBalanceMessage = MessageFactory.buildCurrencyDecreaseEvent(referenceCode, decreaseAmount, newBalance, balanceDecreaseReason.name(), awardedItemName);
            this.send(decreaseBalanceMessage,this.lifecycleId,false);
        }
    }

    /**
     * The advertising id is sent as given, without a null check, at high priority.
     */
    public synchronized void notifyAdvertisingId(String gai){
        JsonObject payload = MessageFactory.buildAdvertisingEvent(gai);
        this.send(payload,this.lifecycleId);
        LogWrapper.debug("Sent AdvertisingInfo event");
    }


    public synchronized void notifyAttributionData(AttributionProvider provider, Object attributionData) {
        if (provider != null) {
            try {
            if (attributionData != null) {
            String json;
                // A String is taken to be JSON text already and is passed through unchanged; any
                // other object is serialized with Gson. Any exception from serializing or building
                // is caught below and only logged, so it never reaches the caller.
                if (attributionData instanceof String) {
                    json = (String) attributionData;
                } else {
                    json = this.gson.toJson(attributionData);
                }

                JsonObject payload = MessageFactory.buildAttributationEvent(provider.name(), json);
                this.send(payload,this.lifecycleId);
                LogWrapper.debug("Send Attribution event");

            } else {
                LogWrapper.error("The Attribution Data to notify Scientific Revenue is null");
            }
            } catch (Exception e) {
                LogWrapper.error("Error notifying Scientific Revenue of attribution information", e);
            }

        } else {
            LogWrapper.error("No Provider set when notifying Scientific Revenue of attribution");
        }
    }

    /**
     * Tag add and remove events go out at high priority; a null tag is only logged.
     */
    public synchronized void notifyAddUserTag(String tag) {
        if (tag == null) {
            LogWrapper.error("Tired to add a null tag");
        } else {
            JsonObject payload = MessageFactory.buildTagAddedEvent(tag);
            this.send(payload,this.lifecycleId);
        }
    }

    public synchronized void notifyRemoveUserTag(String tag) {
        if (tag == null) {
            LogWrapper.error("Tired to remove a null tag");
        } else {
            JsonObject payload = MessageFactory.buildTagRemovedEvent(tag);
            this.send(payload,this.lifecycleId);
        }
    }

    public synchronized PaymentWallContainer getCurrentPaymentWalls(){
        // If two walls share an ad key, the later one in the provider's list replaces the earlier
        // one in the map.
        HashMap<String, PaymentWall> paymentWallsByAdKey = new HashMap<String, PaymentWall>();
        for (PaymentWall paymentWall : this.paymentWallAdProvider.currentPaymentWalls) {
            paymentWallsByAdKey.put(paymentWall.getPaymentWallAdKey(), paymentWall);
        }

        //every sku handed out here may be seen by the user
        for (PaymentWall paymentWall : this.paymentWallAdProvider.currentPaymentWalls) {
            for (PaymentWallSlot slot : paymentWall.getPaymentWallSlots()) {
                // Every SKU collected here is reported for pricing by notifyPaymentWallDisplayed,
                // so calling this before the display call decides which prices are sent.
                this.paymentWallAdProvider.allSkaUserPotentiallySaw.add(slot.getSku());
            }
        }
        return new PaymentWallContainerImpl(paymentWallsByAdKey);
    }

    public synchronized void setAdListener(PaymentWallAdListener listener) {
        LogWrapper.debug("requesting ad updates");
        this.paymentWallAdProvider.adListener = listener;
        // Notifies a new listener right away so it sees the current walls without waiting for the
        // next change; passing null just clears the listener.
        if (this.paymentWallAdProvider.adListener != null) {
            this.paymentWallAdProvider.adListener.currentAdsChanged();
        }
    }

    public synchronized void removeAdListener(){
        this.paymentWallAdProvider.adListener = null;
    }

    public synchronized void notifyPaymentWallDisplayed(String paymentWallId, String paymentWallContext){

        // Copies the set of shown SKUs into a list before handing it to the product service, so
        // later additions to the set do not change the list being reported.
        List<String> skusUserPotentiallySaw = new ArrayList<String>(this.paymentWallAdProvider.allSkaUserPotentiallySaw);
        googleProductService.informBackendOfSkuPrices(skusUserPotentiallySaw);

        // A new id is only created when none is open, so repeated display calls before a close
        // share one lifecycle.
        if (this.lifecycleId == null) {
            //we know it's a new lifecycleId because we are processing a new PaymentWall Display
            LogWrapper.info("New paymentWall display opened");
            this.lifecycleId = UUID.randomUUID().toString();
        }

        // A null id is only logged; the viewed event is still sent with the null id.
        if (paymentWallId == null) {
            LogWrapper.error("PaymentWallId is null when calling notifyPaymentWallDisplayed");
        }

        // The stored context keeps the value from the first display. For example, with a first
        // call using "shop" and a second using "store", a warning is logged, "shop" stays stored
        // for purchase and close events, but the second viewed event below still carries "store".
        if (this.paymentWallContext != null && !this.paymentWallContext.equals(paymentWallContext)) {
            LogWrapper.warn("Detected Discrepancy with the paymentWallContext, old context: "
                  + this.paymentWallContext + " new: " + paymentWallContext);
        }

        // When the first display passes null, "SR_AUTO_CONTEXT" is stored, while the viewed event
        // itself still carries null.
        if (this.paymentWallContext == null) {
            this.paymentWallContext = paymentWallContext != null ? paymentWallContext : "SR_AUTO_CONTEXT";
        }

        JsonObject payload = MessageFactory.buildPaymentWallViewedPayload(null, paymentWallId
          , paymentWallContext, paymentWallId, null);

        JsonObject message = MessageFactory.buildMessage(payload, "payment-wall-viewed-event");
        this.send(message,this.lifecycleId);
    }

    /**
     * Uses the stored context from the display call together with the slot position the user
     * picked.
     */
    public synchronized void notifyPurchaseStarted(String paymentWallId, int position) {
        if (paymentWallId == null) {
            LogWrapper.error("Attempting to notifyPurchaseStarted with a null paymentWallId or paymentWallKey");
        } else {
            JsonObject payload = MessageFactory.buildPaymentWallViewedPayload(null, paymentWallId
                    , this.paymentWallContext, paymentWallId, position);
            JsonObject message = MessageFactory.buildMessage(payload, "ecosystem-payment-method-viewed-event");
            this.send(message,this.lifecycleId);
        }
    }

    public synchronized void notifyPurchaseSucceded(String paymentWallId, int position
            , String googlePurchaseData, String signature) {
        // Sends the purchase data and signature as a validate-purchase command for the server to
        // check, tagged with the stored context and slot position.
        JsonObject message = MessageFactory.buildValidatePurchaseCommand(paymentWallId
                , this.paymentWallContext, position, googlePurchaseData, signature);
        this.send(message,this.lifecycleId);
    }


    public synchronized void notifyPaymentWallClosed() {
        // A close without an open lifecycle only logs a warning and sends nothing.
        if (this.lifecycleId == null) {
            LogWrapper.warn( "Detected closing a payment wall view, without a corresponding payment wall display call");
        } else  {
            JsonObject payload = MessageFactory.buildPaymentWallViewedPayload(null, null
                    , this.paymentWallContext, null, null);

            JsonObject message = MessageFactory.buildMessage(payload, "payment-wall-closed-event");
            this.send(message, this.lifecycleId);

            // Cleared only after sending, so the close event still carries the ending lifecycleId.
            // The next display then creates a new id and takes a new context.
            this.lifecycleId = null;
            this.paymentWallContext = null;
        }
    }

    public synchronized void notifyKeyValuePairWithMap(Map<String, String> mapOfKeyValuePairs)  {
        if (mapOfKeyValuePairs != null) {
            // An empty map is skipped without a log, while a null map is logged as an error.
            if (mapOfKeyValuePairs.size() != 0) {
                JsonArray payload = new JsonArray();

                for (String currentKey : mapOfKeyValuePairs.keySet()) {
                    // Each entry becomes a "set" item of type STRING, and all items travel in one
                    // key-value command.
                    JsonObject payloadItem = MessageFactory.buildKeyValueCommandPayload("set", currentKey, mapOfKeyValuePairs.get(currentKey), "STRING", "notifyWithDictonary");
                    payload.add(payloadItem);
                }

                JsonObject keyValueCommandMessage = MessageFactory.buildKeyValueCommand(payload);
                this.send(keyValueCommandMessage,this.lifecycleId);
            }
        } else {
                LogWrapper.error( "Detected attempting to notify Key Value"
                      + " Pairs with a null map");
        }
    }

    public synchronized void notifySetCounter(String key, long value, String reason) {
        if (key == null) {
            LogWrapper.error( "Attempting to notify of a set counter event "
                  + "with a null counter");
        } else if (reason == null) {
            LogWrapper.error( "Attempting to notify of a set counter event "
                  + "with a null reason");
        } else {
            // The value is sent as decimal text of type INT64, so 42 becomes "42".
            JsonObject setCounterMessage = MessageFactory.buildKeyValueCommand("set", key, String.valueOf(value), "INT64", reason);
            this.send(setCounterMessage,this.lifecycleId);
        }
    }

    public synchronized void notifyCounterChanged(String key, long delta, String reason) {
        if (key == null) {
            LogWrapper.error( "Attempting to notify of a set counter event "
                    + "with a null counter");
        } else if (reason == null) {
            LogWrapper.error( "Attempting to notify of a set counter event "
                    + "with a null reason");
        } else if (delta != 0) {
            JsonObject setCounterMessage = MessageFactory.buildKeyValueCommand("add", key, String.valueOf(delta), "INT64", reason);
            this.send(setCounterMessage,this.lifecycleId);
        }
        //if delta == 0 then the call for notifyCounterChanged is invalid since it will result in no change to the underlying key-value
    }

    public synchronized void refreshPaymentWallFromServer() {
        JsonObject message = MessageFactory.buildRefreshPaymentWallMessage();
        this.send(message,this.lifecycleId);
    }

    /**
     * Messages without a typeref are ignored. Any malformed field in any branch throws inside the
     * try block, and the catch at the end only logs it.
     */
    @Override
    public synchronized void processMessage(JsonObject serverMessage) {
        if(serverMessage.has("typeref")) {
            //grab the type ref
            String typeref = serverMessage.get("typeref").getAsString();

            try{
                if(typeref.equals("configure-message-batching-command") || typeref.equals("configure-client-command")) {
                    JsonObject payload = serverMessage.get("payload").getAsJsonObject();

                    // Only the keys present in the payload are overwritten, the rest keep their
                    // current values, and the configuration is saved even when none of the keys
                    // were present.
                    if(payload.has("messagesBeforeFlush")) {
                        this.configuration.messagesBeforeFlush = payload.get("messagesBeforeFlush").getAsInt();
                    }

                    if(payload.has("millisBeforeFlush")) {
                        this.configuration.millisBeforeFlush = payload.get("millisBeforeFlush").getAsLong();
                    }

                    if(payload.has("sendDiagnostics")) {
                        this.configuration.sendDiagnostics = payload.get("sendDiagnostics").getAsBoolean();
                    }

                    if(payload.has("sendErrorMessages")) {
                        this.configuration.sendErrorMessages = payload.get("sendErrorMessages").getAsBoolean();
                    }

                    this.configuration.saveDataToDisc();
                }

                //the session id the server attached to this message
                String serverSessionId = serverMessage.get("header").getAsJsonObject().get("sessionId").getAsString();

                if ("install-new-payment-walls-command".equals(typeref)) {

                    // Reports how many whole seconds passed between the session start and the
                    // first payment wall install reply for this session; replies tagged with
                    // another session id do not count.
                    if(!sentSessionRountTripMessage && this.sessionId.equals(serverSessionId)) {
                        //seconds since the session started
                        long timeOfSession = (SystemClock.elapsedRealtime() - this.sessionStartTime)/1000;
                        JsonObject sessionStartTimeDiffMessage = MessageFactory.buildSessionStartTimeDiff(timeOfSession);
                        this.send(sessionStartTimeDiffMessage,this.lifecycleId);

                        this.sentSessionRountTripMessage = true;
                    }

                    JsonObject packageElement = serverMessage.get("payload").getAsJsonObject();

                    if (packageElement == null) {
                        LogWrapper.error("Installing payment wall called with null");
                        return;
                    }

                    Iterator<Map.Entry<java.lang.String,JsonElement>> packages =
                            packageElement.entrySet().iterator();

                    //only the first package is installed
                    if(packages.hasNext()) {
                        Map.Entry<String, JsonElement> currentPackage = packages.next();

                        // A package that fails validation returns before anything is persisted or
                        // selected.
                        if(!validatePaymentWallPackage(currentPackage.getValue().getAsJsonObject())){
                            return;
                        }

                        //persist to disc
                        JsonObject paymentWallPackage = currentPackage.getValue().getAsJsonObject();

                        // The same JsonObject is kept as currentPackages, so the origin markers
                        // added below are visible through it; the persist call runs before they
                        // are added.
                        this.paymentWallAdProvider.paymentWallPackageFile.persistFileToDisc(paymentWallPackage);

                        this.paymentWallAdProvider.currentPackages = paymentWallPackage;

                        //append origin
                        JsonArray paymentWalls = paymentWallPackage.getAsJsonArray("paymentWalls");

                        for (JsonElement paymentWall : paymentWalls) {
                            MessageFactory.appendPaymentWallOrigin(paymentWall.getAsJsonObject(), "DYNAMIC");
                        }

                    }

                    // Also runs when the payload object has no entries.
                    this.paymentWallAdProvider.selectCurrentPaymentWallPackage();


                } else if ("key-value-command".equals(typeref)) {
                    JsonArray messages = serverMessage.get("payload").getAsJsonArray();
                    // Only setUserAttributesMap items are applied, and a repeated key overwrites
                    // the earlier value. An exception on one item stops the remaining items,
                    // because the loop sits inside the try block.
                    for(JsonElement e: messages) {
                        JsonObject payloadElment = e.getAsJsonObject();
                        String command = payloadElment.get("command").getAsString();
                        if("setUserAttributesMap".equals(command)) {
                            String key = payloadElment.get("key").getAsString();
                            String value = payloadElment.get("value").getAsString();
                            userAttributesMap.put(key, value);
                        }
                    }

                }
            } catch (Exception exception) {
                LogWrapper.error("Exception when processing " + typeref, exception);
            }
        }
    }

    //a package needs an id, at least one valid payment wall and at least one valid ad
    private static boolean validatePaymentWallPackage(JsonObject paymentWallPackage) {
        if (paymentWallPackage == null) {
            LogWrapper.error("paymentWallPackage is null");
            return false;
        }
        if (!paymentWallPackage.has("paymentWallPackageId")) {
            LogWrapper.error("paymentWallPackageId is null");
            return false;
        }
        // Passed on to the ad validation below, which checks each ad against this package's id and
        // its walls.
        String paymentWallPackageId = paymentWallPackage.get("paymentWallPackageId").getAsString();

        if (!(paymentWallPackage.has("paymentWalls")
                && paymentWallPackage.get("paymentWalls").isJsonArray()
                && paymentWallPackage.get("paymentWalls").getAsJsonArray().size() != 0)) {
            LogWrapper.error("Invalid PaymentWallPackage: No Payment Wall");
            return false;
        }
        JsonArray paymentWalls = paymentWallPackage.get("paymentWalls").getAsJsonArray();
        // Validation stops at the first invalid wall, so one bad wall rejects the whole package.
        for (JsonElement paymentWall : paymentWalls) {
            if (!validatePaymentWall(paymentWall.getAsJsonObject())) {
                return false;
            }
        }

        if (!(paymentWallPackage.has("paymentWallAds")
                && paymentWallPackage.get("paymentWallAds").isJsonArray()
                && paymentWallPackage.get("paymentWallAds").getAsJsonArray().size() != 0)) {
            LogWrapper.error("Invalid PaymentWallPackage: No Payment Wall Ads");
            return false;
        }
        for (JsonElement paymentWallAd : paymentWallPackage.get("paymentWallAds").getAsJsonArray()) {
            if (!PaymentWallPackageValidator.validatePaymentWallAd(paymentWallAd.getAsJsonObject(), paymentWalls, paymentWallPackageId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A wall needs a non-empty slot array, a default slot position inside it and only valid slots.
     */
    private static boolean validatePaymentWall(JsonObject paymentWall) {
        if (!(paymentWall.has("paymentWallSlots")
                && paymentWall.get("paymentWallSlots").isJsonArray()
                && paymentWall.get("paymentWallSlots").getAsJsonArray().size() != 0)) {
            LogWrapper.error("Invalid PaymentWall: No slots");
            return false;
        }
        if (!paymentWall.has("defaultSlotPosition")) {
            LogWrapper.error("Invalid PaymentWall: No default slot in the paymentWall");
            return false;
        }
        int defaultSlotPosition = paymentWall.get("defaultSlotPosition").getAsInt();
        JsonArray slots = paymentWall.get("paymentWallSlots").getAsJsonArray();
        // The default position must index an existing slot: with 3 slots, 0 to 2 pass and 3 is
        // rejected, even though the log text reads "between 0 and 3".
        if (defaultSlotPosition < 0 || defaultSlotPosition >= slots.size()) {
            LogWrapper.error("Invalid PaymentWall: defaultSlotPosition is not between 0 and " + slots.size());
            return false;
        }
        for (JsonElement slot : slots) {
            if (!validatePaymentWallSlot(slot.getAsJsonObject())) {
                return false;
            }
        }
        return true;
    }

    private static boolean validatePaymentWallSlot(JsonObject slot) {
        // A slot needs a catalog entry whose marketKind is "GOOGLE_PLAY", a sku that is not blank
        // after trimming (so "  " is rejected), and merchandise and labels that are JSON objects.
        if (!(slot.has("marketCatalogEntry") && slot.get("marketCatalogEntry").isJsonObject())) {
            LogWrapper.error("Invalid PaymentWallSlot: No Market Catalog Entry");
            return false;
        }
        JsonObject marketCatalogEntry = slot.get("marketCatalogEntry").getAsJsonObject();
        if (!(marketCatalogEntry.has("marketKind") && "GOOGLE_PLAY".equals(marketCatalogEntry.get("marketKind").getAsString()))) {
            LogWrapper.error("Invalid PaymentWallSlot: Wrong market");
            return false;
        }
        if (!(marketCatalogEntry.has("sku") && !marketCatalogEntry.get("sku").getAsString().trim().equals(""))) {
            LogWrapper.error("Invalid PaymentWallSlot: No Sku");
            return false;
        }
        if (!(slot.has("merchandise") && slot.get("merchandise").isJsonObject())) {
            LogWrapper.error("Invalid PaymentWallSlot: No merchandise");
            return false;
        }
        if (!(slot.has("labels") && slot.get("labels").isJsonObject())) {
            LogWrapper.error("Invalid PaymentWallSlot: No Labels");
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash depend only on userId, so two sessions of the same user compare
        // equal whatever their session ids are; a null userId throws here.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PricingSession that = (PricingSession) o;
        return userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return "PricingSession{" +
              "userId=" + userId +
              '}';
    }

    //appendThe Head and Message Id to the given Message
    //all messages should do this and it should be the last thing a message does
    public void appendHeaderAndMessageIdtoMessage(JsonObject message
          , String lifecycleId, boolean isHighPriority)  {
        // Not synchronized itself; the send methods that call it are. Each call makes a fresh
        // trace id and message id, reads the current time, and adds the elapsed whole seconds
        // since the session started.
        String traceId = MessageFactory.generateTraceId();
        String messageId = MessageFactory.generateMessageId();
        String utc = MessageFactory.encodeLocaleDate(new Date());
        long timeOfSession = (SystemClock.elapsedRealtime() - this.sessionStartTime) / 1000;
        // The lifecycleId passed in is null when no payment wall is open.
        JsonObject messageHeader = MessageFactory.buildSRMessageHeader(this.userId, lifecycleId, this.sessionId,
                this.programId, traceId, this.installationId, utc, timeOfSession);

        //append the Message and MessageId
        MessageFactory.appendHeaderAndMessageIdtoMessage(message, messageHeader, messageId);
        // sendBuffer reads this flag to choose between direct sending and batching.
        message.addProperty("isHighPriority", isHighPriority);
    }

    public synchronized void sendSessionStart(JsonObject message, String lifecycleId)  {
        // The start message skips the buffer and is always high priority, so it reaches the
        // station ahead of everything queued before it; the buffer is flushed right after.
        this.appendHeaderAndMessageIdtoMessage(message, lifecycleId, true);
        MessageFactory.appendTransmistionInfoToHeader(message.get("header").getAsJsonObject(), this.configuration);
        messageStation.placeOnOutgoing(message);
        this.hasSentSessionStart = true;
        this.sendBuffer();
    }
    /**
     * The public variant always marks messages high priority; the private overload below lets the
     * balance, XP, level and health events choose low priority.
     */
    public synchronized void send(JsonObject message, String lifecycleId) {
        this.appendHeaderAndMessageIdtoMessage(message, lifecycleId, true);
        this.buffer.add(message);
        this.sendBuffer();
    }
    private synchronized void send(JsonObject message, String lifecycleId, boolean isHighPriority) {
        this.appendHeaderAndMessageIdtoMessage(message, lifecycleId, isHighPriority);
        this.buffer.add(message);
        this.sendBuffer();
    }

    //messages are held back until the session start has been sent
    private void sendBuffer() {
        // Until the session start is sent, nothing leaves and the buffer keeps growing.
        // Transmission info is added at flush time, not when a message is queued, so it reflects
        // the configuration in effect when the message is handed to the station.
        if(this.hasSentSessionStart) {
            for(JsonObject message : this.buffer) {
                MessageFactory.appendTransmistionInfoToHeader(message.get("header").getAsJsonObject(), this.configuration);
                if(message.get("isHighPriority").getAsBoolean()) {
                    this.messageStation.placeOnOutgoing(message);
                } else {
                    this.messageStation.placeOnOutgoingBatch(message);
                }
            }
            // Empties the buffer after every queued message has been passed on, in the order it
            // was queued.
            this.buffer.removeAll(this.buffer);
        }
    }
}
