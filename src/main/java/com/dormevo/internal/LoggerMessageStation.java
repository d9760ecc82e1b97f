/*
 * Posts JSON log events to a per-program eventdrop endpoint on an auxiliary server with OkHttp,
 * asynchronously and with no retry. Each call serializes the object with the shared Gson mapper
 * and enqueues one POST. Outcomes are ignored apart from closing the response.
 */
package com.dormevo.internal;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This class takes care of making sure that the logging messages generated are sent over to the Auxiliary service.
 */
public final class LoggerMessageStation {


    private final OkHttpClient client;
    private final String programId;
    private final String auxiliaryServerUrl;
    private final String serverUrl;
    public LoggerMessageStation(String auxiliaryServerUrl, String programId) {
        this.client = new OkHttpClient();
        this.auxiliaryServerUrl = auxiliaryServerUrl;
        this.programId = programId;
        // Built once by plain concatenation: base B and program p1 give B/p1/logging/eventdrop, so
        // a base ending in a slash yields a double slash.
        this.serverUrl = this.auxiliaryServerUrl + "/" + this.programId +"/logging/eventdrop";
    }
    private static final MediaType MEDIA_TYPE;
    static {
        MEDIA_TYPE = MediaType.parse("application/json");
    }
    public final synchronized void placeOnOutgoing(JsonObject batch) {
        final String json = GsonMapper.getInstance().toJson(batch);
        final Request request = new Request.Builder().url(serverUrl)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("Accept", "application/vnd.dormevo.api+json; minVersion=1.0.0; maxVersion=1.0.0")
                .post(RequestBody.create(MEDIA_TYPE, json)).build();
        // enqueue returns at once and runs the request on OkHttp's dispatcher threads. The lock
        // therefore covers only building and queuing the request, not the network call.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public final void onFailure(Call call, IOException e) {
                /* Do not log anything here or this will generate a loop */
            }
            @Override
            public final void onResponse(Call call, Response response) throws IOException {
                // Closing hands the connection back to OkHttp; the body is never read.
                response.close();
            }
        });
    }
}
