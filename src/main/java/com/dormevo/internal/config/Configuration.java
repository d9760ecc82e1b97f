/*
 * Loads installation settings from a JSON file held in an AtomicFile, keeps each field's default
 * where a key is absent, and writes all six values back as one JSON object. The constructor reads
 * the file once. If the file cannot be read or parsed, or lacks installationId or sequenceNumber,
 * a random installation id and sequence number 0 are created and saved at once. getSequenceNumber
 * hands out increasing numbers and persists the next value on every call, so numbering carries
 * over a restart.
 */
package com.dormevo.internal.config;

import android.support.v4.util.AtomicFile;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dormevo.internal.LogWrapper;

import java.io.FileOutputStream;
import java.util.UUID;

public final class Configuration {

    public String installationId;
    public int messagesBeforeFlush = 50;
    public long millisBeforeFlush = 5 * 60 * 1000; 
    public boolean sendDiagnostics = false;
    public boolean sendErrorMessages = true;

    private AtomicFile configFile;
    private Gson mapper;

    /**
     * Next number to hand out; read from the file, or 0 for a new installation.
     */
    private Long sequenceNumber;
    private JsonParser parser;

    public Configuration(final AtomicFile configFile, final JsonParser parser, final Gson mapper) {
        this.configFile = configFile;
        this.parser = parser;
        this.mapper = mapper;

        try {
            final byte[] data = this.configFile.readFully();
            final JsonElement jsonConfig = this.parser.parse(new String(data));
            final JsonObject configAsJsonObject = jsonConfig.getAsJsonObject();

            // Each optional key, when absent, leaves the field's default.
            if (configAsJsonObject.has("messagesBeforeFlush")) {
                messagesBeforeFlush = configAsJsonObject.get("messagesBeforeFlush").getAsInt();
            }

            if (configAsJsonObject.has("millisBeforeFlush")) {
                millisBeforeFlush = configAsJsonObject.get("millisBeforeFlush").getAsLong();
            }

            if (configAsJsonObject.has("sendDiagnostics")) {
                sendDiagnostics = configAsJsonObject.get("sendDiagnostics").getAsBoolean();
            }

            if (configAsJsonObject.has("sendErrorMessages")) {
                sendErrorMessages = configAsJsonObject.get("sendErrorMessages").getAsBoolean();
            }

            // Both keys are required: if either is missing, get returns null and the call throws
            // into the catch, where a new id is made; optional values already read are kept and
            // saved with it.
            this.installationId = configAsJsonObject.get("installationId").getAsString();
            this.sequenceNumber = configAsJsonObject.get("sequenceNumber").getAsLong();

        } catch (final Exception e) {
            /* Any error here is taken as a failure to find a config file */
            LogWrapper.info("No valid configuration found. Create new installation");
            
            this.installationId = UUID.randomUUID().toString();
            this.sequenceNumber = 0L;
            saveDataToDisc();
        }
    }

    public void saveDataToDisc() {
        // Locks on the file object so saves from different threads write one after another.
        synchronized (configFile) {
            final JsonObject configAsJson = new JsonObject();
            configAsJson.addProperty("installationId", installationId);
            configAsJson.addProperty("sequenceNumber", sequenceNumber);
            configAsJson.addProperty("messagesBeforeFlush", messagesBeforeFlush);
            configAsJson.addProperty("millisBeforeFlush", millisBeforeFlush);
            configAsJson.addProperty("sendDiagnostics", sendDiagnostics);
            configAsJson.addProperty("sendErrorMessages", sendErrorMessages);

            final String serializedData = mapper.toJson(configAsJson);

            FileOutputStream stream = null;
            try {
                stream = this.configFile.startWrite();
                stream.write(serializedData.getBytes());
                // Until finishWrite commits, the previous file stays intact.
                configFile.finishWrite(stream);
            } catch (final Exception e) {
                // Closes the stream and restores the previous file.
                configFile.failWrite(stream);
                LogWrapper.error("Unable to save global configurations ", e);
            }
        }
    }

    /**
     * Returns the current value, then advances and saves it: a new installation gets 0 first and
     * the file then holds 1.
     */
    public synchronized Long getSequenceNumber() {
        final Long number = this.sequenceNumber;
        this.sequenceNumber ++;
        saveDataToDisc();
        return number;
    }

}
