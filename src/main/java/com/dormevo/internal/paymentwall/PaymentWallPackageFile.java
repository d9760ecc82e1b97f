/*
 * Reads and writes one user's cached payment wall package as JSON in an AtomicFile.
 * retrieveCurrentPackage returns the stored object after passing each wall to
 * MessageFactory.appendPaymentWallOrigin with "CACHED", or null when there is no usable cache.
 * persistFileToDisc replaces the whole file. Both methods are synchronized on the instance, so one
 * object never reads while it is writing.
 */
package com.dormevo.internal.paymentwall;

import android.support.v4.util.AtomicFile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.protocol.MessageFactory;

import java.io.FileOutputStream;

public final class PaymentWallPackageFile {

    private Gson mapper;
    private JsonParser parser;
    private String userId;
    private AtomicFile packageFile;

    public PaymentWallPackageFile(final String userId, final AtomicFile packageFile, final Gson mapper, final JsonParser parser) {

        this.mapper = mapper;
        this.parser = parser;
        this.userId = userId;
        this.packageFile = packageFile;
    }

    public synchronized JsonObject retrieveCurrentPackage() {

        JsonObject returnObject = null;
        // No file yet means no cache, so null is returned without logging.
        if (packageFile.getBaseFile().exists()) {
            try {
                final byte[] data = this.packageFile.readFully();
                final JsonElement jsonPaymentWalls = this.parser.parse(new String(data));

                if (!jsonPaymentWalls.isJsonObject()) {
                    LogWrapper.error("Unable to read the paymentwall cache for user: " + userId);
                } else {
                    // Unparsable text, or a missing paymentWalls array that makes the loop throw,
                    // ends in the catch and a null result.
                    final JsonArray paymentWalls = jsonPaymentWalls.getAsJsonObject().getAsJsonArray("paymentWalls");

                    for (final JsonElement pw: paymentWalls) {
                        MessageFactory.appendPaymentWallOrigin(pw.getAsJsonObject(), "CACHED");
                    }

                    returnObject = jsonPaymentWalls.getAsJsonObject();
                }

            } catch (final Exception e) {
                /* Any error here is taken as a failure to read the cache */
                LogWrapper.error("Unable to read the paymentwall cache for user: " + userId, e);
            }
        }

        return returnObject;
    }

    public synchronized void persistFileToDisc(final JsonObject paymentWalls) {

        FileOutputStream stream = null;
        try {
            stream = this.packageFile.startWrite();
            // Serializing inside the try means a failure there also goes through failWrite and
            // leaves the previous file in place.
            final String serializedData = mapper.toJson(paymentWalls);
            stream.write(serializedData.getBytes());
            this.packageFile.finishWrite(stream);
        } catch (final Exception e) {
            // Closes the stream and restores the previous file.
            this.packageFile.failWrite(stream);
            LogWrapper.error("Unable to save the new payment wall package for user: " + userId, e);
        }
    }
}
