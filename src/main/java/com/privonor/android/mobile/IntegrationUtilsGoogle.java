/*
 * Checks on the Play Store for the current device: whether the store app is installed and enabled,
 * whether this app was installed by it, and an asynchronous query of the Play country code. The
 * query chains GooglePlayBillingClientReflector.create at FEATURE_LEVEL_61, connect, and a
 * reflective getBillingConfigAsync call. Every outcome goes into one future that pairs the
 * connected client, if any, with either an Error or the country code. When that future completes,
 * the client is disconnected and the callback is scheduled on the main thread.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

class IntegrationUtilsGoogle {
    public static final class GooglePlayBillingDetails {
        public static final String STORE_PACKAGE_NAME = "com.android.vending";

        /**
         * Holds one shared listener that discards every purchase update. It refers to the billing
         * library type directly, not through reflection.
         */
        public static final class PurchasesUpdatedListener {
            private static final com.android.billingclient.api.PurchasesUpdatedListener INSTANCE = (billingResult, list) -> {
            };

            public static com.android.billingclient.api.PurchasesUpdatedListener getInstance() {
                return INSTANCE;
            }
        }
    }

    /**
     * Returns false both when the store package is missing and when the lookup throws for any
     * other reason. Otherwise it returns the package's enabled flag, so a disabled store also
     * counts as not installed.
     */
    public static boolean isGooglePlayStoreInstalled(final Context applicationContext) {
        try {
            final var applicationInfo = applicationContext.getPackageManager().getApplicationInfo(GooglePlayBillingDetails.STORE_PACKAGE_NAME, PackageManager.GET_META_DATA);
            return applicationInfo.enabled;
        }
        catch (final Exception e) {
            return false;
        }
    }

    public static boolean isInstalledFromGooglePlayStore(final Context applicationContext) {
        return isInstallerPackageName(applicationContext, GooglePlayBillingDetails.STORE_PACKAGE_NAME);
    }

    /**
     * Each path below completes result with a pair. The first part is the connected client to
     * release, empty when no connection was made. The second part is the outcome handed to the
     * callback.
     */
    public static void queryGooglePlayCountryCodeAsync(final Context applicationContext, final IntegrationUtils.IQueryGooglePlayCountryCodeCallback callback) {
        final var result = new CompletableFuture<Pair<Optional<GooglePlayBillingClientReflector.Client>, Either<Error, String>>>();

        // When the store is missing, the reflective lookup and the connection are skipped
        // entirely.
        if (!isGooglePlayStoreInstalled(applicationContext)) {
            result.complete(Pair.create(Optional.empty(), Either.left(Error.of("Google Play Store is not installed on the device"))));
        }
        else {
            GooglePlayBillingClientReflector.create(GooglePlayBillingClientReflector.FeatureLevel.FEATURE_LEVEL_61).voidFold(
                    error -> result.complete(Pair.create(Optional.empty(), Either.left(error))),
                    client -> FutureUtils.ifCompleted(
                            client.connect(applicationContext),
                            connectResult -> connectResult.voidFold(
                                    error -> result.complete(Pair.create(Optional.empty(), Either.left(error))),
                                    connectedClient -> {
                                        // create keys these three classes by simple name.
                                        // requireNonNull turns a missing entry into an exception
                                        // for the catch below, which still passes the connected
                                        // client on so it can be disconnected.
                                        try {
                                            final var additionalClasses = client.getAdditionalClasses();
                                            final var clientGetBillingConfigParamsClass = additionalClasses.get("GetBillingConfigParams");
                                            final var clientBillingConfigResponseListenerClass = additionalClasses.get("BillingConfigResponseListener");
                                            final var clientBillingConfigClass = additionalClasses.get("BillingConfig");

                                            Objects.requireNonNull(clientGetBillingConfigParamsClass);
                                            Objects.requireNonNull(clientBillingConfigResponseListenerClass);
                                            Objects.requireNonNull(clientBillingConfigClass);

                                            // Builds GetBillingConfigParams with no options set.
                                            final var configParamsBuilder = clientGetBillingConfigParamsClass.getMethod("newBuilder").invoke(null);
                                            final var configParams = Objects.requireNonNull(Objects.requireNonNull(configParamsBuilder).getClass().getMethod("build").invoke(configParamsBuilder));

                                            final var listener = ReflectionProxyUtils.newVoidListenerProxy(GooglePlayBillingClientReflector.getClassLoader(),
                                                    clientBillingConfigResponseListenerClass, "onBillingConfigResponse", (p, m, a) -> {
                                                        // The listener expects a BillingResult and a
                                                        // BillingConfig. Fewer arguments complete with an
                                                        // error but keep the client so it still gets
                                                        // disconnected.
                                                        if (a == null || a.length < 2) {
                                                            result.complete(Pair.create(Optional.of(connectedClient), Either.left(Error.of(
                                                                    "Received an unexpected response for the country code query from Google Play services"))));
                                                            return;
                                                        }
                                                        GooglePlayBillingClientReflector.BillingResult.parse(a[0]).voidFold(
                                                                error -> result.complete(Pair.create(Optional.of(connectedClient), Either.left(error))),
                                                                billingResultObj -> {
                                                                    if(billingResultObj.isSuccess()) {
                                                                        try {
                                                                            // A null BillingConfig alongside a successful result
                                                                            // is reported as an error, not as an empty code.
                                                                            final var billingConfig = a[1];
                                                                            if(billingConfig != null) {
                                                                                final var countryCodeObject = clientBillingConfigClass.getMethod("getCountryCode").invoke(billingConfig);
                                                                                // The instanceof check also catches a null country
                                                                                // code.
                                                                                if(!(countryCodeObject instanceof String)) {
                                                                                    result.complete(Pair.create(Optional.of(connectedClient), Either.left(Error.of("Unexpected 'BillingConfig.getCountryCode' " +
                                                                                            "method return type"))));
                                                                                }
                                                                                else {
                                                                                    result.complete(Pair.create(Optional.of(connectedClient), Either.right((String)countryCodeObject)));
                                                                                }
                                                                            }
                                                                            else {
                                                                                result.complete(Pair.create(Optional.of(connectedClient), Either.left(Error.of("'BillingConfig' is unavailable (not supported " +
                                                                                        "or Google Play Store is too old)"))));
                                                                            }
                                                                        }
                                                                        catch (final Exception e) {
                                                                            result.complete(Pair.create(Optional.of(connectedClient), Either.left(Error.of(e, "Failed retrieving " +
                                                                                    "information from 'BillingConfig'"))));
                                                                        }
                                                                    }
                                                                    else {
                                                                        result.complete(Pair.create(Optional.of(connectedClient), Either.left(Error.of(
                                                                                "Failed to retrieve the Google Play store country code"))));
                                                                    }
                                                                }
                                                        );

                                                    });

                                            // Query the billing config; the listener completes the result
                                            client.getBillingClientClasses().getBillingClientClass().getMethod("getBillingConfigAsync", clientGetBillingConfigParamsClass, clientBillingConfigResponseListenerClass)
                                                    .invoke(connectedClient.getBillingClient(), configParams, listener);
                                        }
                                        catch (final Exception e) {
                                            result.complete(Pair.create(Optional.of(connectedClient), Either.left(Error.of(e, "Failed to query Google Play's country code"))));
                                        }
                                    }
                            )
                    )
            );
        }

        // The handler given to ifCompleted first disconnects any client carried in the pair. It
        // then delivers only the Either part to the callback on the main thread, so callers never
        // receive the client.
        FutureUtils.ifCompleted(result, intermediateResult -> {
            intermediateResult.first.ifPresent(GooglePlayBillingClientReflector.Client::disconnect);

            MainThreadScheduler.schedule(() -> callback.onQueryGooglePlayCountryCode(intermediateResult.second));
        });
    }

    /**
     * A failure to read the installer is logged when debug logging is allowed and treated as a
     * mismatch. An unknown installer arrives as the empty string and matches only an empty
     * packageName.
     */
    public static boolean isInstallerPackageName(final Context applicationContext, final String packageName) {
        final var installerPackageName = getInstallerPackageName(applicationContext);

        if (installerPackageName.isLeft()) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.errorD(installerPackageName.getLeft());
            }
            return false;
        }
        return TextUtils.equals(installerPackageName.getRight(), packageName);
    }

    /**
     * A null installer name is mapped to the empty string, so the right side is never null.
     */
    public static Either<Error, String> getInstallerPackageName(final Context applicationContext) {
        try {
            final var packageManager = applicationContext.getPackageManager();
            var result = packageManager.getInstallerPackageName(applicationContext.getPackageName());
            if (result == null) {
                result = "";
            }
            return Either.right(result);
        }
        catch (final Exception e) {
            return Either.left(Error.of(e, "Failed to query the installer package name"));
        }
    }
}
