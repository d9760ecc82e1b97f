/*
 * Turns the queued outgoing messages into one payload. A single message is returned as is; several
 * are wrapped in an envelope that reuses the first message's header. getBatch removes nothing, so
 * the same messages come back until clearBatch empties the queue and records the time.
 */
package com.dormevo.internal;

import com.google.gson.JsonObject;
import com.dormevo.internal.config.Configuration;
import com.dormevo.internal.protocol.MessageFactory;

import java.util.Date;
import java.util.List;

public final class MessageBatcher {

    ApplicationMessageQueue<JsonObject> queue;
    /**
     * Milliseconds since the epoch, taken at construction and at each clearBatch.
     */
    long lastBatchClearTime;
    Configuration config;
    public MessageBatcher(ApplicationMessageQueue<JsonObject> queue, Configuration settings) {
        this.queue = queue;
        this.lastBatchClearTime = new Date().getTime();
        this.config = settings;
    }
    /**
     * Closes the file behind the batch queue.
     */
    public final void close() {
        queue.close();
    }

    public final void clearBatch() {
        lastBatchClearTime = new Date().getTime();
        // Removes entries one at a time until size reaches 0, including any added while the loop
        // runs.
        while (queue.size() != 0) {
            queue.remove();
        }
    }

    public final JsonObject getBatch() {
        JsonObject batch;
        if (queue.size() == 0) {
            // An empty queue gives null, not an empty envelope.
            batch = null;
        } else if (queue.size() == 1) {
            batch = queue.peek();
        }
        else {
            final List<JsonObject> allMessages = queue.asList();
            // The first message must carry a header object, or get("header") returns null and this
            // throws. For example, three queued messages become one envelope with a fresh id
            // holding all three.
            batch = MessageFactory.buildTransmissionEnvelope(allMessages.get(0).get("header").getAsJsonObject(), MessageFactory.generateMessageId(), allMessages);
        }
        return batch;
    }
}
