/*
 * Application subclass that, in onCreate, builds the shared Prefs, PricesContainer and
 * SoundManager and publishes them through static fields. These fields are set only once the
 * process has created the application, before any activity runs.
 */
package io.dordavan.com.coloringbook.app;

import android.app.Application;

import io.dordavan.com.coloringbook.helpers.SoundManager;

public class BookApp extends Application {

    public static BookApp instance;
    public static Prefs prefs;
    private static PricesContainer pricesContainer;

    public SoundManager soundManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = new Prefs(this);
        pricesContainer = new PricesContainer();
        soundManager = new SoundManager(this);
    }

    public static BookApp getInstance() {
        return instance;
    }

    public static Prefs getPrefs() {
        return prefs;
    }

    public static PricesContainer getPricesContainer() {
        return pricesContainer;
    }
}
