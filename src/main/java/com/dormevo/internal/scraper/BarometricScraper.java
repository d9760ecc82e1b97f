package com.dormevo.internal.scraper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Scraper to scrape the last known pressure
 * where available.
 */
final class BarometricScraper implements SensorEventListener, Scraper {

    /**
     * Multiplied by the raw reading from the pressure sensor, in hPa, to produce barometricPSI.
     */
    private static final Float hPaToPSI = 0.0145038F;

    private SensorManager sensorManager;
    private Sensor presureSensor;

    /**
     * Stays null until the first sensor event arrives. While it is null, scrape reports
     * errorMessage instead.
     */
    private Float barometricPSI;
    /**
     * The constructor overwrites this when there is no sensor manager or pressure sensor, so
     * scrape reports why no value will come.
     */
    private String errorMessage = "no barometricPSI yet";
    private Context context;

    /**
     *  Register for pressure sensor updates if we can find a pressure sensor to
     *  register for.
     *
     * @param context - Context to obtain system service dependencies
     */
    BarometricScraper(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            presureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (presureSensor != null) {
                sensorManager.registerListener(this, presureSensor, SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                errorMessage = "no pressure sensor found";
            }
        } else {
            errorMessage = "no sensorManager";
        }
    }

    /**
     * Add the latest barometric pressure information from onSensorChanged events
     *
     * @param scraperResults ScraperResults that will contain latest scraped barometric strings
     */
    public final void scrape(ScraperResults scraperResults) {
        if (barometricPSI != null) {
            scraperResults.batchScraperPayload.addProperty("barometricPSI", barometricPSI);
        } else {
            scraperResults.addError(errorMessage);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
        // nothing
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // The listener is removed after the first event, so only one reading is ever kept and
        // every later scrape returns that same value.
        barometricPSI = event.values[0] * hPaToPSI;
        sensorManager.unregisterListener(this);
    }
}
