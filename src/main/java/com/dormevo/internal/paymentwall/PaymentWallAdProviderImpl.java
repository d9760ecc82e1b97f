/*
 * Keeps the list of payment walls ready for display, built from a package read from the per-user
 * cache or, failing that, from the static pricing config for the locale. In each package the
 * paymentWalls and paymentWallAds arrays are joined by paymentWallKey and turned into PaymentWall
 * objects. Any static wall whose ad key the package lacks is then appended.
 * selectCurrentPaymentWallPackage rebuilds the list only when the package id changes, then
 * notifies the listener. Because currentPackages is public, setting it and calling that method
 * switches packages.
 */
package com.dormevo.internal.paymentwall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dormevo.api.PaymentWallAdListener;
import com.dormevo.api.paymentwall.PaymentWall;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.config.PricingConfigV3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class PaymentWallAdProviderImpl {

    /**
     * One final list, cleared and refilled, so any holder of this reference sees each new set of
     * walls.
     */
    public final List<PaymentWall> currentPaymentWalls = new ArrayList<PaymentWall>();

    /**
     * Id the list was last built from; null at first, so the first selection always rebuilds.
     */
    private volatile String currentPaymentWallPackageId;
    public final PaymentWallPackageFile paymentWallPackageFile;
    public final PaymentWallPackageValidator validator;
    private final PricingConfigV3 staticConfig;
    /**
     * Built once for the constructor's locale and used to fill gaps in every later package.
     */
    private final List<PaymentWall> staticPaymentWalls;

    public JsonObject currentPackages;

    public final HashSet<String> allSkaUserPotentiallySaw = new HashSet<String>();

    private final String paymentWallLocale;
    private final String userId;
    
    public PaymentWallAdListener adListener;

    public PaymentWallAdProviderImpl(final String userId,
            final PricingConfigV3 staticConfig,
            final PaymentWallPackageFile paymentWallPackageFile,
            final PaymentWallPackageValidator validator,
            final String paymentWallLocale) {

        this.staticConfig = staticConfig;
        this.userId = userId;
        this.paymentWallPackageFile = paymentWallPackageFile;
        this.validator = validator;
        this.paymentWallLocale = paymentWallLocale;

        this.staticPaymentWalls = PaymentWallAdProviderImpl.getStaticPaymentWall(staticConfig, paymentWallLocale);

        currentPaymentWallPackageId = null;

        LogWrapper.info("Attempting to retrieve payment wall cache for " + this.userId);
        currentPackages = this.paymentWallPackageFile.retrieveCurrentPackage();

        // Null covers a missing, unreadable or malformed cache file.
        if (currentPackages == null) {
            LogWrapper.info("Unable to retrieve payment wall from the cache defaulting to static wall for user " + this.userId);
            currentPackages = this.staticConfig.getPaymentWallPackageForLocale(this.paymentWallLocale);
        }

        selectCurrentPaymentWallPackage();
    }

    public void selectCurrentPaymentWallPackage() {

        if (currentPackages == null) {
            LogWrapper.debug("No current packages");
            return;
        }

        final String newPaymentWallPackageId = currentPackages.get("paymentWallPackageId").getAsString();

        // A matching id means that package is already shown, so nothing is rebuilt and the
        // listener is not called, even if the JSON behind the id changed.
        if (newPaymentWallPackageId == null || !newPaymentWallPackageId.equals(currentPaymentWallPackageId)) {
            LogWrapper.debug("Selected PaymentWall: currentPaymentWallPackageId=" + currentPaymentWallPackageId + ", newPaymentWallPackageId=" + newPaymentWallPackageId);
            populateCurrentPaymentWalls(currentPackages);
            // Reads the field once so the null check and the call use the same listener.
            final PaymentWallAdListener listener = adListener;
            if (listener != null) {
                listener.currentAdsChanged();
            }
        }
    }

    private void populateCurrentPaymentWalls(final JsonObject newPaymentWallPackage) {

        LogWrapper.debug("new PaymentWallPackage received. Updating ...");

        final JsonArray paymentWallAds = newPaymentWallPackage.getAsJsonArray("paymentWallAds");
        final JsonArray paymentWalls = newPaymentWallPackage.getAsJsonArray("paymentWalls");
        // Mutates the package's JSON in place, attaching each ad to its wall.
        PaymentWallAdProviderImpl.mergePaymentWallAndAds(paymentWalls, paymentWallAds);

        final String requestedLocale;
        // requestedLocale only feeds the log message below; the provider's own locale is used when
        // the package omits it.
        if (newPaymentWallPackage.has("requestedLocale")) {
            requestedLocale = newPaymentWallPackage.get("requestedLocale").getAsString();
        } else {
            requestedLocale = paymentWallLocale;
        }

        final List<PaymentWall> newCurrentPaymentWalls = new ArrayList<PaymentWall>();

        for (final JsonElement e : paymentWalls) {
            final JsonObject asJsonObject = e.getAsJsonObject();
            final PaymentWall pw = new PaymentWall(asJsonObject);
            newCurrentPaymentWalls.add(pw);
        }

        // Example: package walls with ad keys A and B plus static walls with A and C give A and B
        // from the package, then C from the static set; on a shared key the package wall wins.
        for (final PaymentWall pw : staticPaymentWalls) {
            boolean allReadyHaveWall = false;
            for (final PaymentWall ecpw : newCurrentPaymentWalls) {
                if (ecpw.getPaymentWallAdKey().equals(pw.getPaymentWallAdKey())) {
                    allReadyHaveWall = true;
                    break;
                }
            }
            if (!allReadyHaveWall) {
                newCurrentPaymentWalls.add(pw);

                final String msg = "Missing ad " + pw.getPaymentWallAdKey() + " for locale: " + requestedLocale.toString() +
                        " retrieving static payment wall";

                LogWrapper.debug(msg);

            }
        }

        // Swapped in only once the new list is complete.
        currentPaymentWalls.clear();
        currentPaymentWalls.addAll(newCurrentPaymentWalls);

        // Set last, so if anything above throws, the old id stays and the next selection rebuilds
        // again.
        currentPaymentWallPackageId = newPaymentWallPackage.get("paymentWallPackageId").getAsString();

        LogWrapper.debug("New payment walls have been updated and are ready to be displayed");
    }

    /**
     * The config hands back its own JsonObject, so the merge below writes into the config's
     * package too.
     */
    private static List<PaymentWall> getStaticPaymentWall(final PricingConfigV3 config, final String uiLocale) {

        final List<PaymentWall> returnArray = new ArrayList<PaymentWall>();
        final JsonObject paymentWallPackage = config.getPaymentWallPackageForLocale(uiLocale);

        final JsonArray paymentWallAds = paymentWallPackage.getAsJsonArray("paymentWallAds");
        final JsonArray paymentWalls = paymentWallPackage.getAsJsonArray("paymentWalls");

        mergePaymentWallAndAds(paymentWalls, paymentWallAds);

        for (final JsonElement e : paymentWalls) {
            returnArray.add(new PaymentWall(e.getAsJsonObject()));
        }
        return returnArray;
    }

    /**
     * For each ad, the first wall with an equal paymentWallKey, compared as JSON elements, gets
     * the ad under "paymentWallAd". Ads with no matching wall are dropped, and a later ad with the
     * same key replaces an earlier one on that wall.
     */
    private static void mergePaymentWallAndAds(final JsonArray paymentWalls, final JsonArray paymentWallAds) {

        for (final JsonElement ad : paymentWallAds) {
            final JsonObject adJsonObject = ad.getAsJsonObject();
            for (final JsonElement wall : paymentWalls) {
                final JsonObject paymentWallJsonObject = wall.getAsJsonObject();

                if (adJsonObject.get("paymentWallKey").equals(paymentWallJsonObject.get("paymentWallKey"))) {
                    paymentWallJsonObject.add("paymentWallAd", adJsonObject);
                    break;
                }
            }
        }
    }
}
