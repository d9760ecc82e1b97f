package com.dormevo.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Message Converter used to tranfer messages to and from files.
 * The Message converter is charged with reading in JsonObject from files and
 * or saving JsonObjects to file.
 */
public final class SRMessageConverter implements FileObjectQueue.Converter {
    private final Gson mapper;

    /**
     * Create a message converter that uses the shared Gson Mapper
     */
    public SRMessageConverter() {
        //keep an instance pointing back to the core mapper
        this.mapper = GsonMapper.getInstance();
    }

    /**
     * Convert a byte array to a JsonObject to be placed on the queue
     */
    @Override
    public final Object from(byte[] bytes) throws IOException {
        // Never throws for bad content. Unreadable bytes come back as null, so readers of the
        // queue must handle null entries.
        return parseJson(bytes);
    }

    // returns null when the bytes cannot be parsed as a JSON object
    private static JsonObject parseJson(byte[] bytes) throws IOException {
        JsonObject message = null;
        try {
            Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8");

            message = new JsonParser().parse(reader).getAsJsonObject();

        } catch (IOException io) {
        } catch (JsonSyntaxException ex) {
        } catch (IllegalStateException ex) {
        } catch (Exception ex) {
        }
        return message;
    }

    /**
     * Write the JsonObject onto the stream of byte[] to be recorded or persisted to disk
     */
    @Override
    public final void toStream(Object value, OutputStream outputStream) throws IOException {
        // Only JsonObject values may be stored; anything else fails this cast.
        JsonObject object = (JsonObject) value;

        // UTF-8 must match the decoding in parseJson. Closing flushes the buffered characters and
        // also closes outputStream.
        Writer writer = new OutputStreamWriter(outputStream, "UTF-8");
        mapper.toJson(object, writer);
        writer.close();
    }
}
