/*
 * Checks that StaticConfig.retrievePricingConfig refuses a malformed pricing file with an exact
 * message for each fault, and that the app's default.json still serves a locale it has no package
 * for.
 */
package com.dormevo.internal;

import com.dormevo.internal.config.PricingConfigV3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The static pricing file, default.json. */
@RunWith(RobolectricTestRunner.class)
public class StaticConfigTest {

    private static void assertRefused(String json, String reason) {
        // Single quotes are turned into double quotes so the JSON can be written inline; the
        // message must match exactly, so rewording it in StaticConfig breaks these cases.
        RuntimeException e = assertThrows(RuntimeException.class, () -> StaticConfig.retrievePricingConfig(
                new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)), Locale.US));
        assertEquals(reason, e.getMessage());
    }

    @Test
    public void fileNeedsV3PackagesADefaultLocaleAndAPackageForTheLocale() {
        assertRefused("{'V2': {}}", "Invalid default.json unknown version");
        assertRefused("{'V3': {'defaultLocale': 'en_US'}}", "Invalid default.json missing packages");
        assertRefused("{'V3': {'paymentWallPackages': {}}}", "Invalid default.json missing defaultLocale");
        // Packages exist, but none for the default locale de_DE.
        assertRefused("{'V3': {'defaultLocale': 'de_DE', 'paymentWallPackages': {'fr_FR': {}}}}",
                "Invalid locale default.json missing default locale");
    }

    @Test
    public void otherLocalesGetTheDefaultLocalesPackage() throws Exception {
        PricingConfigV3 config = StaticConfig.retrievePricingConfig(
                RuntimeEnvironment.getApplication().getAssets().open("default.json"), Locale.GERMANY);
        assertEquals("gems_100", config.billingCountrySku);
        // Locale.GERMANY asks for de_DE, and the file's package with id static_en_US comes back
        // instead.
        assertEquals("static_en_US", config.getPaymentWallPackageForLocale("de_DE").get("paymentWallPackageId").getAsString());
    }
}
