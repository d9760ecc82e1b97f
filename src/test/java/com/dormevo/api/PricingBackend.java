package com.dormevo.api;

import android.app.Application;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The pricing backend's stand-in for one program: a MockWebServer on this machine, shared by all
 * programs, records what the SDK sends and answers what the test gives it (200 with no body
 * otherwise). Creating one resets the SDK and the device's stand-in data, so each test starts
 * like a fresh app.
 */
public final class PricingBackend {
    private static final Map<String, PricingBackend> PROGRAMS = new ConcurrentHashMap<String, PricingBackend>();
    private static final MockWebServer SERVER = new MockWebServer();

    static {
        SERVER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String[] path = request.getPath().split("/");
                PricingBackend backend = path.length > 1 ? PROGRAMS.get(path[1]) : null;
                return backend == null ? new MockResponse() : backend.receive(request);
            }
        });
        try {
            SERVER.start(InetAddress.getLoopbackAddress(), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Read once, when DormeVo is loaded.
        System.setProperty("dormevo.backend", "http://" + SERVER.getHostName() + ":" + SERVER.getPort());
    }

    /** One message as the backend received it. */
    public static final class Received {
        public final String path;
        public final JsonObject message;
        public final String cookie;

        Received(String path, JsonObject message, String cookie) {
            this.path = path;
            this.message = message;
            this.cookie = cookie;
        }

        public String typeref() {
            return message.get("typeref").getAsString();
        }

        public String header(String field) {
            JsonElement value = message.getAsJsonObject("header").get(field);
            return value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString();
        }

        public JsonObject payload() {
            return message.getAsJsonObject("payload");
        }

        @Override
        public String toString() {
            return path + " " + message;
        }
    }

    public final String programId = "program-" + UUID.randomUUID();
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Received> received = new ArrayList<Received>();
    private final Set<JsonElement> taken = new HashSet<JsonElement>();
    private final Map<String, Deque<MockResponse>> answers = new HashMap<String, Deque<MockResponse>>();

    public PricingBackend() {
        reset();
        PROGRAMS.put(programId, this);
    }

    /** Stops what an earlier test left running and forgets the device's stand-in data. */
    public static void reset() {
        if (DormeVo.currentSession != null) {
            DormeVo.notifyPaymentWallClosed();
            DormeVo.notifyStopSession();
        }
        if (DormeVo.singleton != null) {
            // As when the app closes and is then restarted: the worker first writes what it has
            // queued, such as the stop event, before a new start opens the same queue files.
            Future<?> drained = DormeVo.singleton.internalSRThread.submit(new Runnable() {
                @Override
                public void run() {
                }
            });
            long end = System.currentTimeMillis() + 15000;
            while (!drained.isDone() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        DormeVo.singleton = null;
        DormeVo.currentSession = null;
        Games.devicePlayerStats = null;
        Games.deviceStatsStatusCode = 0;
        ActivityRecognitionApi.deviceActivities = null;
        AdvertisingIdClient.deviceInfo = null;
        GoogleApiClient.deviceConnectionError = ConnectionResult.SUCCESS;
        AuthorizationManager.userCancels = false;
    }

    /** Keeps the SDK's worker thread busy until the returned latch is counted down. */
    public static CountDownLatch holdWorker() {
        final CountDownLatch release = new CountDownLatch(1);
        DormeVo.singleton.internalSRThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        return release;
    }

    /** How many of this process's open file descriptors point at a path with this start and end. */
    public static int openFiles(String prefix, String suffix) throws IOException {
        int count = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    String path = Files.readSymbolicLink(fd).toString();
                    count += path.startsWith(prefix) && path.endsWith(suffix) ? 1 : 0;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return count;
    }

    /** Initializes the SDK as the game does, with the app's default.json. */
    public void initialize(Locale locale) throws IOException {
        DormeVo.initialize(app, programId, app.getAssets().open("default.json"), locale);
    }

    /** Starts a session and waits for its session start. */
    public Received startSession(String userId, SessionConfigurationBuilder builder) {
        DormeVo.notifyStartSession(userId, builder);
        return await("session-start-command");
    }

    /** The next request to the endpoint ("sessionstart", "eventdrop", ...) gets this answer. */
    public synchronized void answer(String endpoint, MockResponse response) {
        Deque<MockResponse> queue = answers.get(endpoint);
        if (queue == null) {
            queue = new ArrayDeque<MockResponse>();
            answers.put(endpoint, queue);
        }
        queue.add(response);
    }

    /** An answer holding the given server messages. */
    public static MockResponse messages(JsonObject... messages) {
        JsonArray array = new JsonArray();
        for (JsonObject message : messages) {
            array.add(message);
        }
        JsonObject body = new JsonObject();
        body.add("messages", array);
        return new MockResponse().setBody(body.toString());
    }

    /** A server command for the given session. */
    public static JsonObject command(String typeref, String sessionId, JsonElement payload) {
        JsonObject header = new JsonObject();
        header.addProperty("sessionId", sessionId);
        JsonObject message = new JsonObject();
        message.addProperty("typeref", typeref);
        message.add("header", header);
        message.add("payload", payload);
        return message;
    }

    /**
     * A payment wall package with one wall, offering the SKUs, and one ad for it, attached by the
     * wall's key.
     */
    public static JsonObject wallPackage(String packageId, String wallKey, String adKey, String... skus) {
        JsonArray slots = new JsonArray();
        for (int i = 0; i < skus.length; i++) {
            JsonObject slot = JsonParser.parseString("{'displayPosition': " + i + ", 'defaultSlot': " + (i == 0)
                    + ", 'marketCatalogEntry': {'marketKind': 'GOOGLE_PLAY', 'sku': '" + skus[i] + "'}"
                    + ", 'merchandise': {'sku': '" + skus[i] + "'}, 'labels': {'title': '" + skus[i] + "'}}").getAsJsonObject();
            slots.add(slot);
        }
        JsonObject wall = new JsonObject();
        wall.addProperty("paymentWallId", wallKey + "-" + packageId);
        wall.addProperty("paymentWallKey", wallKey);
        wall.addProperty("defaultSlotPosition", 0);
        wall.add("paymentWallSlots", slots);
        JsonObject ad = new JsonObject();
        ad.addProperty("paymentWallAdKey", adKey);
        ad.addProperty("paymentWallKey", wallKey);
        ad.addProperty("paymentWallPackageId", packageId);
        JsonObject pack = new JsonObject();
        pack.addProperty("paymentWallPackageId", packageId);
        pack.add("paymentWalls", new JsonArray());
        pack.getAsJsonArray("paymentWalls").add(wall);
        pack.add("paymentWallAds", new JsonArray());
        pack.getAsJsonArray("paymentWallAds").add(ad);
        return pack;
    }

    /** The server's command installing the package, for the given session. */
    public static JsonObject installWalls(String sessionId, JsonObject wallPackage) {
        JsonObject payload = new JsonObject();
        payload.add(wallPackage.get("paymentWallPackageId").getAsString(), wallPackage);
        return command("install-new-payment-walls-command", sessionId, payload);
    }

    private synchronized MockResponse receive(RecordedRequest request) {
        String path = request.getPath().substring(programId.length() + 1);
        JsonObject message = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        String cookie = request.getHeader("Cookie");
        // A batch of low-priority messages arrives in one envelope.
        if ("transmission-envelope-event".equals(message.get("typeref").getAsString())) {
            for (JsonElement inner : message.getAsJsonObject("payload").getAsJsonArray("messages")) {
                received.add(new Received(path, inner.getAsJsonObject(), cookie));
            }
        } else {
            received.add(new Received(path, message, cookie));
        }
        notifyAll();
        Deque<MockResponse> queue = answers.get(path.substring(path.lastIndexOf('/') + 1));
        return queue == null || queue.isEmpty() ? new MockResponse() : queue.poll();
    }

    /** Everything received so far, in order. */
    public synchronized List<Received> received() {
        return new ArrayList<Received>(received);
    }

    public Received await(String typeref) {
        return await(typeref, "");
    }

    /**
     * Waits, running the app's main thread meanwhile, for the next message of this type, holding
     * the text, that no earlier call returned. A message that arrives again (its request was
     * stopped before the answer came) counts once, as the backend takes it once.
     */
    public Received await(String typeref, String text) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            synchronized (this) {
                for (Received r : received) {
                    if (r.typeref().equals(typeref) && r.message.toString().contains(text) && !taken.contains(r.message.get("id"))) {
                        taken.add(r.message.get("id"));
                        return r;
                    }
                }
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new AssertionError("No " + typeref + " with " + text + " received; got " + received());
    }

    public int count(String typeref, long millis) {
        return count(typeref, "", millis);
    }

    /**
     * Runs the main thread for a while and returns how many messages of this type, holding the
     * text, arrived, each counted once.
     */
    public int count(String typeref, String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Set<JsonElement> ids = new HashSet<JsonElement>();
        for (Received r : received()) {
            if (r.typeref().equals(typeref) && r.message.toString().contains(text)) {
                ids.add(r.message.get("id"));
            }
        }
        return ids.size();
    }
}
