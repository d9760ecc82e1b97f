/*
 * Sends JSON messages to a server one at a time, in queue order, and hands any messages the server
 * returns to a delegate. Callers hand messages in through the two place methods, which do their
 * work on the internal executor, either directly or through the batcher. Both end in
 * sendNextMessageInQueue, which peeks the queue head, posts it and records it as currentRequest.
 * The asynchronous OkHttp callback then pops the head and starts the next send, or schedules a
 * backoff retry. The currentRequest field, the retry counter and the session-stop flag are shared
 * between those threads and read or written inside synchronized methods.
 */
package com.dormevo.internal;

import android.content.Context;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dormevo.internal.protocol.MessageFactory;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Queue where messages are temporarily put in to be send out as a batch and
 * processed upon successful request.
 */
public final class MessageStation {
    private final static MediaType MEDIA_TYPE = MediaType.parse("application/json");
    private static final String SESSION_STOP_EVENT_TYPE_REF = "session-stop-event";
    private static final String SESSION_START_COMMAND_TYPE_REF = "session-start-command";
    private static final String GOOGLE_VALIDATION_COMMAND_TYPE_REF = "validate-google-play-purchase-command";
    /**
     * True when the latest message placed through placeOnOutgoing was a session-stop event; while
     * set, a finished response does not chain to the next send, so the queued stop waits until a
     * later non-stop message triggers sending.
     */
    private boolean lastMessageSessionStop = false;

    /**
     * Once this many scheduled retries have been used, retrySendingMessage drops the head message
     * instead of trying again.
     */
    private final int MAX_RETRIES = 42;
    private final int MAX_POWER_OFFSET = 11; //caps the exponent of the retry backoff
    /**
     * Counts consecutive retries of the head message; reset to 0 when the message is finally
     * popped.
     */
    private int numberOfRetires = 0;

    /**
     * Above this size, plain messages are refused; batches are added only while the size is at
     * most this value, so the queue can grow past it only through the three priority message
     * types.
     */
    private final int MAX_MESSAGE_QUEUE_SIZE = 128;

    protected final ApplicationMessageQueue<JsonObject> outgoingQueue;
    private MessageBatcher outgoingBatcher;
    private final String serverUrl;
    private final String programId;
    private final ClearableCookieJar cookieJar;
    private final OkHttpClient client;
    private boolean isStarted = false;
    /**
     * Request currently in flight or awaiting a retry; while non-null, sendNextMessageInQueue does
     * not start another, which keeps sends strictly one at a time.
     */
    private Request currentRequest;
    /**
     * Kept so stop can cancel the outstanding call.
     */
    private Call currentCall;
    MessageStationDelegate delegate;
    /**
     * Runs the place-method work and the delayed retries.
     */
    private ScheduledThreadPoolExecutor internalThreadExecutor;

    /**
     * Creates a new MessageStation that will then connect to the server and
     * start sending messages if there are any available.
     *
     * @param programIdentifier        the id from you Scientific Revenue app
     * @param messageQueue             the message queue to be used
     * @param internalThreadExecutor   thread executor that will execute all operations internally
     */
    public MessageStation(String programIdentifier,
                          ApplicationMessageQueue<JsonObject> messageQueue,
                          MessageBatcher messageBatcher,
                          String domain,
                          Context applicationContext,
                          ScheduledThreadPoolExecutor internalThreadExecutor) {

        this.outgoingQueue = messageQueue;
        this.outgoingBatcher = messageBatcher;
        this.serverUrl = domain;
        this.programId = programIdentifier;
        // Cookies set by the server are stored through SharedPreferences of the given context, so
        // they survive process restarts and go back on later requests.
        this.cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(applicationContext));
        this.client =  new OkHttpClient.Builder().cookieJar(cookieJar).build();
        this.internalThreadExecutor = internalThreadExecutor;
        // Only the constructor sets this flag to true, so once stop runs, no further sends or
        // retries happen on this instance.
        isStarted = true;
        // Starts sending any messages already sitting in the provided queue.
        sendNextMessageInQueue();
    }

    /**
     * Set the delegate responsible for processing successfully send messages
     *
     * @param messages delegate the delegate to be used
     */
    public final synchronized void setDelegate(final MessageStationDelegate messages) {
        // A null delegate is allowed; response messages are then skipped.
        this.delegate = messages;
    }

    public final synchronized MessageStationDelegate getDelegate() {
        return delegate;
    }

    /**
     * Put the provided message in the queue to be send to the server
     *
     * @param message jsonMessage to be queued
     */
    public final synchronized void placeOnOutgoing(final JsonObject message) {

        // The work is handed to the executor, so the synchronized method returns at once and queue
        // changes happen on the executor's thread.
        internalThreadExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                //check if list was cleared if not cleared
                JsonObject batchedResults = outgoingBatcher.getBatch();
                if (batchedResults != null) {
                    if (outgoingQueue.size() <= MAX_MESSAGE_QUEUE_SIZE) {
                        outgoingQueue.add(batchedResults);
                    }
                }
                outgoingBatcher.clearBatch();

                //check to prevent queue from filling up
                String typeref = message.get("typeref").getAsString();
                int queueSize = outgoingQueue.size();
                boolean maxQueueSize = queueSize > MAX_MESSAGE_QUEUE_SIZE;
                boolean validateGooglePlayCommand = GOOGLE_VALIDATION_COMMAND_TYPE_REF.equals(typeref);
                boolean sessionStartCommand = SESSION_START_COMMAND_TYPE_REF.equals(typeref);
                boolean sessionStopEvent = SESSION_STOP_EVENT_TYPE_REF.equals(typeref);
                // When the queue is over the limit, only Google Play validation, session-start and
                // session-stop messages are still accepted; for example, a plain event arriving at
                // size 129 is discarded silently.
                if ((maxQueueSize) ? (validateGooglePlayCommand || sessionStartCommand || sessionStopEvent) : true) {
                    outgoingQueue.add(message);
                    // A session-stop message is queued without triggering a send, and the flag set
                    // below also stops a finished response from chaining to the next send.
                    if (!SESSION_STOP_EVENT_TYPE_REF.equals(typeref)) {
                        lastMessageSessionStop = false;
                        sendNextMessageInQueue();
                    } else {
                        lastMessageSessionStop = true;
                    }
                }
            }
        });
    }

    /**
     * Adds the message to the batcher and, once the batch is due for flushing,
     * puts the batch on the queue for processing
     * @param message message to be batched
     */
    public final synchronized void placeOnOutgoingBatch(final JsonObject message) {
        internalThreadExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                // The message goes into the batcher's own queue; it reaches the outgoing queue
                // only inside a batch.
                outgoingBatcher.queue.add(message);
                long now = new Date().getTime();
                JsonObject batch;
                //flush once enough time has passed or enough messages are waiting
                if (outgoingBatcher.lastBatchClearTime + outgoingBatcher.config.millisBeforeFlush > now
                        && outgoingBatcher.queue.size() < outgoingBatcher.config.messagesBeforeFlush) {
                    batch = null;
                } else {
                    batch = outgoingBatcher.getBatch();
                }
                if (batch != null) {
                    if (outgoingQueue.size() <= MAX_MESSAGE_QUEUE_SIZE) {
                        outgoingQueue.add(batch);
                    }
                    outgoingBatcher.clearBatch();
                    // Sending is attempted even when the batch was not added because the queue was
                    // full.
                    sendNextMessageInQueue();
                }
            }
        });
    }

    final synchronized void popElementFromQueue() {
        // Removes the head, which is the message just sent or given up on; callers rely on sends
        // always working on the head.
        outgoingQueue.remove();
    }

    public final synchronized void stop() {
        // Clearing the delegate first means a response arriving during shutdown is not delivered.
        setDelegate(null);
        if (isStarted) {
            if (currentCall != null) {
                // Cancelled calls are recognised in the callback, which closes the response
                // without popping, so the message stays queued.
                currentCall.cancel();
            }
            LogWrapper.debug("Stopping MessageStation");
            isStarted = false;
        } //if
    }

    private synchronized void clearRequest() {
        currentRequest = null;
    }

    final synchronized void sendNextMessageInQueue() {
        if (isStarted) {
            if (currentRequest != null) {
                LogWrapper.debug("Already processing a request. waiting for the request to finish before sending");
            } else if (outgoingQueue.size() == 0) {
                //queue is empty do nothing. not too important
            } else {
                // Peek rather than remove: the message stays at the head until its response is
                // handled, so it can be resent on retry.
                JsonObject message = outgoingQueue.peek();

                if (message == null) {
                    // A null head is discarded so it cannot block the queue.
                    outgoingQueue.remove();
                } else {
                    String typeref = message.get("typeref").getAsString();
                    LogWrapper.info("Preparing to send of type: " + typeref);
                    //send to the server
                    String url = serverUrl + (typeref.equals(SESSION_START_COMMAND_TYPE_REF) ? "/" + programId + "/message/sessionstart" :
                            typeref.equals(SESSION_STOP_EVENT_TYPE_REF) ? "/" + programId + "/message/sessionstop" :
                                    typeref.equals(GOOGLE_VALIDATION_COMMAND_TYPE_REF) ? "/" + programId + "/message/validate" :
                                            "/" + programId + "/message/eventdrop");
                    // The sent-at time is written into the message before it is serialized;
                    // retries reuse the built request, so they carry the first attempt's time.
                    MessageFactory.setMessageSentAtTime(message, new Date());
                    String newMessage = GsonMapper.getInstance().toJson(message);
                    Request messageRequest = new Request.Builder()
                            .url(url)
                            .header("User-Agent", "OkHttp Headers.java")
                            .addHeader("Accept", "application/vnd.dormevo.api+json; minVersion=1.0.0; maxVersion=1.0.0")
                            .post(RequestBody.create(MEDIA_TYPE, newMessage))
                            .build();
                    currentRequest = messageRequest;
                    sendRequest(messageRequest);
                }
            } //if
        } //if
    } //method

    private synchronized void retrySendingMessage() {
        if (isStarted) {
            // Retries only while a request is pending and fewer than 42 attempts have been made;
            // otherwise the head is dropped and the counter reset.
            if (currentRequest != null && numberOfRetires < MAX_RETRIES) {
                numberOfRetires++;
                // The exponent is capped at 11, so from the 11th retry on the delay stays between
                // 2048 and 4096 seconds.
                int retries = (numberOfRetires > MAX_POWER_OFFSET) ? MAX_POWER_OFFSET : numberOfRetires;
                //random delay in seconds between 2^retries and 2^(retries + 1)
                int min = 2 << (retries - 1);
                int max = 2 << retries;
                final int delay = (int) (Math.random() * (max - min)) + min;
                internalThreadExecutor.schedule(new Callable<Object>() {
                    @Override
                    public final Object call() throws Exception {
                        // Resends whatever currentRequest holds when the timer fires, without
                        // rebuilding it.
                        sendRequest(currentRequest);
                        return null;
                    }
                }, delay, TimeUnit.SECONDS);
            } else {
                currentRequest = null;
                popElementFromQueue();
                numberOfRetires = 0;
            }
        } //if
    }

    private synchronized void sendRequest(Request messageRequest) {
        // Kept in a field so stop can cancel it; each send or retry replaces it.
        currentCall = client.newCall(messageRequest);
        currentCall.enqueue(new Callback() {
            @Override
            public final void onFailure(Call call, IOException e) {
                LogWrapper.debug("IOException while sending message= " + e.getMessage());
                // Only clears the pending request; the message stays at the head, and nothing here
                // schedules another send.
                clearRequest();
            }

            @Override
            public final void onResponse(Call call, Response response) throws IOException {
                // Calls cancelled by stop only have their response closed, leaving the message at
                // the head of the queue.
                if (!call.isCanceled()) {
                    // A successful response may carry a messages array; each element is passed to
                    // the delegate as a JSON object.
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = null;
                        try {
                            responseBody = response.body();
                            JsonParser parser = new JsonParser();
                            String returnBody = responseBody.string();
                            // An empty body is accepted as success with nothing to process.
                            if (!returnBody.isEmpty()) {
                                final JsonObject returnMessage = parser.parse(returnBody).getAsJsonObject();
                                if (returnMessage != null && returnMessage.has("messages")) {
                                    JsonArray jsonArray = returnMessage.get("messages").getAsJsonArray();
                                    for (JsonElement element : jsonArray) {
                                        JsonObject responseMessage = element.getAsJsonObject();
                                        // The delegate is rechecked for each element, so clearing
                                        // it partway through stops delivery.
                                        if (getDelegate() != null) {
                                            delegate.processMessage(responseMessage);
                                        }
                                    } //for
                                }
                            }
                        } catch (Exception e) {
                            // Parsing or delegate errors are logged and do not block the pop
                            // below, so the message still counts as sent.
                            LogWrapper.error("An error occured when processing response from Scientific Revenue Servers", e);
                        } finally {
                            responseBody.close();
                        }
                    } else {
                        response.close();
                        // Not found and gateway/unavailable/timeout codes are treated as temporary
                        // and retried; every other failing code drops the message.
                        switch (response.code()) {
                            case 404:
                            case 502:
                            case 503:
                            case 504: {
                                LogWrapper.info("Request returned " + response.code() + " will retry message later");
                                retrySendingMessage();
                                return; //this skips the sending next message since it will be restarted from within the retry send method
                            }
                            default: {
                                LogWrapper.info("Request returned " + response.code() + " dropping the message");
                                break;
                            }
                        }
                    } //if
                    // Reached after success or a dropped message: reset retries, remove the head,
                    // free the in-flight slot, then continue with the next message unless the last
                    // placed message was a session stop.
                    numberOfRetires = 0;
                    popElementFromQueue();
                    clearRequest();
                    if(!lastMessageSessionStop) {
                        sendNextMessageInQueue();
                    }
                } else {
                    response.close();
                } //if
            } //if on response
        }); //callback
    } //method
}
