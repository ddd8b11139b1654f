/*
 * Starts the real application in the order and the isolation a device gives it, as the Javadoc
 * below sets out, with the steps done by reflection on FloatMailApplication's static setupTask.
 */
package com.pelnozo.floatmaillib;

import android.os.AsyncTask;

import com.pelnozo.floatmaillib.provider.FloatMailLibProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Android installs an app's content providers before Application.onCreate; Robolectric creates
 * them only on first use, so the real application is started here after its provider, as a device
 * would (robolectric.properties names this class). Robolectric also runs every test in one process,
 * where a device starts a new one: the setup task of an earlier test is cleared first, and the
 * first-run setup's background work is let finish before the test goes on, so that no test's
 * setup writes into the next test's data.
 */
public class TestFloatMailApplication extends FloatMailApplication {
    @Override
    public void onCreate() {
        try {
            Field setupTask = FloatMailApplication.class.getDeclaredField("setupTask");
            setupTask.setAccessible(true);
            // The field is static, so set and get take null as the instance. Clearing it first
            // means the read after super.onCreate sees only a task that this start created.
            setupTask.set(null, null);
            Robolectric.setupContentProvider(FloatMailLibProvider.class);
            super.onCreate();
            // get blocks until the background setup is done and rethrows its failure as an
            // ExecutionException, which the catch below wraps, so the failure surfaces as this
            // application failing to start.
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) setupTask.get(null);
            if (task != null) {
                task.get();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
