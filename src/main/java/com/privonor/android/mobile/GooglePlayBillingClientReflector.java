/*
 * Works with the Google Play Billing library only through reflection, looking its classes up by
 * name at run time instead of linking to them. create resolves the three core classes, plus any
 * classes the requested FeatureLevel needs, and returns an Error when any of them is absent.
 * connect then drives the library's builder methods, registers proxy listeners and starts the
 * connection, and resolves a CompletableFuture from the state listener callbacks.
 * BillingResult.parse turns a raw result object into a success flag. findClass and getClassLoader
 * share one class loader, chosen lazily and kept in a static AtomicReference.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Instances come only from create and hold the feature level, the three core classes, and a map of
 * the optional classes keyed by simple name.
 */
final class GooglePlayBillingClientReflector {
    /**
     * create builds one of these only after all three lookups have succeeded.
     */
    public static final class BillingClientClasses {
        private final Class<?> billingClientClass;
        private final Class<?> purchasesUpdatedListenerClass;

        private final Class<?> billingClientStateListenerClass;

        public BillingClientClasses(
                final Class<?> billingClientClass,
                final Class<?> purchasesUpdatedListenerClass,
                final Class<?> billingClientStateListenerClass
        ) {
            this.billingClientClass = billingClientClass;
            this.purchasesUpdatedListenerClass = purchasesUpdatedListenerClass;
            this.billingClientStateListenerClass = billingClientStateListenerClass;
        }

        public Class<?> getBillingClientClass() {
            return billingClientClass;
        }

        public Class<?> getPurchasesUpdatedListenerClass() {
            return purchasesUpdatedListenerClass;
        }

        public Class<?> getBillingClientStateListenerClass() {
            return billingClientStateListenerClass;
        }
    }

    /**
     * connect creates this wrapper only after onBillingSetupFinished has parsed a successful
     * result.
     */
    public static final class Client {
        private final Object billingClient;

        /**
         * Calls endConnection reflectively and swallows any failure, so a lookup or invocation
         * error leaves the caller unaffected.
         */
        public void disconnect() {
            try {
                this.billingClient.getClass().getMethod("endConnection").invoke(this.billingClient);
            }
            catch(final Exception ignored) {
            }
        }

        public Object getBillingClient() {
            return billingClient;
        }

        Client(final Object billingClient) {
            this.billingClient = billingClient;
        }
    }

    public static final class BillingResult {
        private final boolean success;

        public boolean isSuccess() {
            return success;
        }

        /**
         * Compares the value of getResponseCode with BillingResponseCode.OK, which is read at run
         * time. A missing BillingResult or BillingResponseCode class, or a throwing
         * getResponseCode call, gives a left Error. A non-Integer response code gives a right
         * result with success false.
         */
        public static Either<Error, BillingResult> parse(final Object billingResult) {
            final var classes = GooglePlayBillingClientReflector.findClass("BillingResult")
                    .flatMap(billingResultClass -> GooglePlayBillingClientReflector.findClass("BillingClient$BillingResponseCode")
                            .map(responseCodeClass -> Pair.create(billingResultClass, responseCodeClass)));

            if(classes.isPresent()) {
                final var billingResultClass = classes.get().first;
                final var responseCodeClass = classes.get().second;

                // Falls back to 0 when the OK field can't be read, so in that case a response code
                // of 0 counts as success.
                var okResponseCode = 0;

                try {
                    final var okResponseCodeField = responseCodeClass.getField("OK");
                    okResponseCode = okResponseCodeField.getInt(null);
                }
                catch(final Exception ignored) {
                }

                try {
                    final var responseCode = billingResultClass.getMethod("getResponseCode").invoke(billingResult);

                    // The instanceof check also rejects null. For example, a code of 3 compared
                    // with an OK of 0 yields success false, not an error.
                    return Either.right(new BillingResult(responseCode instanceof Integer && ((int)(Integer)responseCode) == okResponseCode));
                }
                catch(final Exception e) {
                    return Either.left(Error.of(e, "Failed to get a response code from the billing result"));
                }
            }
            else {
                return Either.left(Error.of("Reflection couldn't locate a billing result class"));
            }
        }

        private BillingResult(final boolean success) {
            this.success = success;
        }
    }

    /**
     * Each constant names the library version whose optional classes create must find.
     * FEATURE_LEVEL_61 is 6.1.0.
     */
    public enum FeatureLevel {
        FEATURE_LEVEL_61(6,1,0);

        private final int major;
        private final int minor;
        private final int extra;

        FeatureLevel(final int major, final int minor, final int extra) {
            this.major = major;
            this.minor = minor;
            this.extra = extra;
        }

        @Override
        public String toString() {
            // Drops trailing zero parts, so 6.1.0 prints as 6.1. A nonzero extra forces all three
            // parts even when minor is 0, and 7.0.0 would print as 7.
            if(extra != 0) {
                return major + "." + minor + "." + extra;
            }
            else if(minor != 0) {
                return major + "." + minor;
            }
            return Integer.toString(major);
        }

        /**
         * Always prints all three parts, so FEATURE_LEVEL_61 gives 6.1.0. create puts this form
         * into the dependency coordinate of its error message.
         */
        public String toVersionString() {
            return major + "." + minor + "." + extra;
        }
    }

    public CompletableFuture<Either<Error, Client>> connect(final Context applicationContext) {
        final var result = new CompletableFuture<Either<Error, Client>>();
        try {
            final var classLoader = getClassLoader();
            final var clientBuilderClass = billingClientClasses.getBillingClientClass();
            // newBuilder is a static factory, so it is invoked with a null receiver.
            final var clientBuilder = clientBuilderClass.getMethod("newBuilder", Context.class).invoke(null, applicationContext);

            // Listener that ignores all purchase updates
            final var listener = ReflectionProxyUtils.newNoOpProxy(classLoader, billingClientClasses.getPurchasesUpdatedListenerClass());

            // Unlike the optional steps below, a failure here reaches the outer catch and ends
            // connect with a left Error.
            Objects.requireNonNull(clientBuilder).getClass().getMethod(
                    "setListener",
                    billingClientClasses.getPurchasesUpdatedListenerClass()
            ).invoke(clientBuilder, listener);

            // Optional
            try {
                // A missing method is ignored, and the client is then built without this setting.
                clientBuilder.getClass().getMethod("enableAutoServiceReconnection").invoke(clientBuilder);
            }
            catch(final Exception ignored) {
            }

            // Optional
            try {
                // Uses enablePendingPurchases(PendingPurchasesParams) with one-time products
                // enabled when that class exists, and the no-argument enablePendingPurchases
                // otherwise. Any failure is only logged, and the build continues.
                final var pendingPurchasesParamsClass = findClass("PendingPurchasesParams");
                if(pendingPurchasesParamsClass.isPresent()) {
                    final var pendingPurchasesParamsBuilder = Objects.requireNonNull(pendingPurchasesParamsClass.get().getMethod("newBuilder").invoke(null));
                    pendingPurchasesParamsBuilder.getClass().getMethod("enableOneTimeProducts").invoke(pendingPurchasesParamsBuilder);
                    final var pendingPurchasesParams = pendingPurchasesParamsBuilder.getClass().getMethod("build").invoke(pendingPurchasesParamsBuilder);
                    Objects.requireNonNull(pendingPurchasesParams);
                    Objects.requireNonNull(clientBuilder).getClass().getMethod("enablePendingPurchases", pendingPurchasesParamsClass.get()).invoke(clientBuilder, pendingPurchasesParams);
                }
                else {
                    Objects.requireNonNull(clientBuilder).getClass().getMethod("enablePendingPurchases").invoke(clientBuilder);
                }
            }
            catch(final Exception e) {
                Logger.errorD(Error.of(e));
            }

            // The client is built before the state listener so the success callback can capture it
            // in a Client.
            final var billingClient = Objects.requireNonNull(Objects.requireNonNull(clientBuilder).getClass().getMethod("build").invoke(clientBuilder));
            final var stateListener = ReflectionProxyUtils.newVoidListenerProxy(
                    classLoader,
                    billingClientClasses.getBillingClientStateListenerClass(),
                    Map.of(
                            "onBillingSetupFinished", (obj, method, args) -> {
                                // A missing first argument means the callback did not arrive in
                                // the expected (BillingResult) form.
                                if(args == null || args.length <= 0) {
                                    FutureUtils.completeAsError(result, "Unexpected Google Play Billing connection response signature");
                                    return;
                                }
                                final var billingResult = BillingResult.parse(args[0]);

                                //noinspection ResultOfMethodCallIgnored
                                billingResult.voidFold(
                                        error -> FutureUtils.completeAsLeft(result, error),
                                        billingResultData -> {
                                            if(billingResultData.isSuccess()) {
                                                FutureUtils.completeAsRight(result, new Client(billingClient));
                                            }
                                            else {
                                                FutureUtils.completeAsError(result, "Failed to connect to Google Play services");
                                            }
                                        }
                                );
                            },
                            "onBillingServiceDisconnected", (obj, method, args) -> {
                                // Only a disconnect that happens before setup has finished is
                                // reported. Once the future is done, a later disconnect is not
                                // passed on through it.
                                if(!result.isDone()) {
                                    FutureUtils.completeAsLeft(result, Error.of("Google Play Billing services have disconnected"));
                                }
                            }
                    )
            );
            Objects.requireNonNull(stateListener);
            // startConnection is looked up on the BillingClient class that create resolved and
            // invoked on the built instance. The callbacks can arrive later, so the returned
            // future may still be pending.
            clientBuilderClass.getMethod("startConnection", billingClientClasses.getBillingClientStateListenerClass()).invoke(billingClient, stateListener);
        }
        catch (final Exception e) {
            FutureUtils.completeAsLeft(result, Error.of(e, "Failed to connect to Google Play Billing services"));
        }
        return result;
    }

    public FeatureLevel getFeatureLevel() {
        return featureLevel;
    }

    public BillingClientClasses getBillingClientClasses() {
        return billingClientClasses;
    }

    public Map<String, Class<?>> getAdditionalClasses() {
        return additionalClasses;
    }

    /**
     * Core classes are resolved first, so a missing core class gives the not-linked error even
     * when the feature level check would also fail.
     */
    public static Either<Error, GooglePlayBillingClientReflector> create(final FeatureLevel featureLevel) {
        final var mainBillingClasses = findClass("BillingClient")
                .flatMap(
                        billingClient -> findClass("PurchasesUpdatedListener")
                                .flatMap(
                                        updatedListener -> findClass("BillingClientStateListener")
                                                .map(stateListener -> new BillingClientClasses(
                                                        billingClient,
                                                        updatedListener,
                                                        stateListener
                                                ))
                                )
                );

        return Either.ofOptional(
                mainBillingClasses,
                () -> Error.of("Google Play Billing is not linked (make sure that it's linked via 'implementation' in your Gradle build script and" +
                        "not stripped away by ProGuard or R8)")
        ).flatMapRight(classes -> {
            List<Class<?>> optionalBillingClasses;

            // When the classes of a level are not all present, the list is set to null. This keeps
            // that case distinct from the empty list used by levels that need no extra classes.
            switch (featureLevel) {
                case FEATURE_LEVEL_61:
                    optionalBillingClasses = findClass("GetBillingConfigParams").flatMap(
                            getBillingConfigParams -> findClass("BillingConfigResponseListener").flatMap(billingConfigResponseListener -> findClass("BillingConfig")
                                    .map(billingConfig -> List.of(getBillingConfigParams, billingConfigResponseListener, billingConfig)))).orElse(null);
                    break;

                default:
                    optionalBillingClasses = Collections.emptyList();
                    break;
            }
            if(optionalBillingClasses == null) {
                return Either.left(Error.of("The linked Google Play Billing doesn't support feature level %s (make sure at least " +
                        "'com.android.billingclient:billing:%s' is added as a dependency to your Gradle build script)",
                        featureLevel, featureLevel.toVersionString()));
            }

            return Either.right(
                    new GooglePlayBillingClientReflector(featureLevel, classes,
                            optionalBillingClasses.stream().collect(Collectors.toMap(Class::getSimpleName, c -> c))
                    )
            );
        });
    }

    /**
     * Accepts a simple or nested name relative to com.android.billingclient.api, such as
     * BillingClient$BillingResponseCode, or a full name starting with com. An empty or null name
     * yields empty. Classes are loaded without initialization, and only ClassNotFoundException is
     * mapped to empty.
     */
    public static Optional<Class<?>> findClass(final String name) {
        if(TextUtils.isEmpty(name)) {
            return Optional.empty();
        }
        final var fullName = name.startsWith("com.") || name.startsWith(BASE_PACKAGE_NAME) ? name : (BASE_PACKAGE_NAME + '.' + name);

        try {
            return Optional.of(Class.forName(fullName, false, getClassLoader()));
        }
        catch(final ClassNotFoundException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The first caller picks this class's loader, or the thread context loader when that is null,
     * and publishes it with compareAndSet. If another thread won the race, that thread's loader is
     * used, so all callers share one. requireNonNull throws when both candidates are null.
     */
    public static ClassLoader getClassLoader() {
        var classLoader = GooglePlayBillingClientReflector.classLoader.get();

        if(classLoader == null) {
            classLoader = GooglePlayBillingClientReflector.class.getClassLoader();
            if(classLoader == null) {
                classLoader = Thread.currentThread().getContextClassLoader();
            }
            if(!GooglePlayBillingClientReflector.classLoader.compareAndSet(null, classLoader)) {
                classLoader = GooglePlayBillingClientReflector.classLoader.get();
            }
        }
        return Objects.requireNonNull(classLoader);
    }

    private GooglePlayBillingClientReflector(
            final GooglePlayBillingClientReflector.FeatureLevel featureLevel,
            final BillingClientClasses billingClientClasses,
            final Map<String, Class<?>> additionalClasses
    ) {
        this.featureLevel = featureLevel;
        this.billingClientClasses = billingClientClasses;
        this.additionalClasses = additionalClasses;
    }

    private static final String BASE_PACKAGE_NAME = "com.android.billingclient.api";
    /**
     * Shared by all instances and both static helpers. It is set once and never reset.
     */
    private static final AtomicReference<ClassLoader> classLoader = new AtomicReference<>();

    private final GooglePlayBillingClientReflector.FeatureLevel featureLevel;
    private final BillingClientClasses billingClientClasses;
    private final Map<String, Class<?>> additionalClasses;
}
