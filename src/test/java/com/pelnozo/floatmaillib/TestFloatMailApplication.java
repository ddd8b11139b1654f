package com.pelnozo.floatmaillib;

import com.pelnozo.floatmaillib.provider.FloatMailLibProvider;

import org.robolectric.Robolectric;

/**
 * Android installs an app's content providers before Application.onCreate; Robolectric creates
 * them only on first use, so the real application is started here after its provider, as a device
 * would (robolectric.properties names this class).
 */
public class TestFloatMailApplication extends FloatMailApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FloatMailLibProvider.class);
        super.onCreate();
    }
}
