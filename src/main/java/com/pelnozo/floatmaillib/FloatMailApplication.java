/*
 * Prepares global state each time the process starts: it selects the build configuration, opens
 * the logger, and on the first launch runs a background task that writes default preferences and
 * creates a default profile with two default alerts. The static setupTask and the "setup"
 * preference together keep that task from being started twice, and the task clears setupTask when
 * it finishes. onCreate then always starts the mail service, and when trials are enabled it stamps
 * a trial expiry the first time.
 */
package com.pelnozo.floatmaillib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import robj.floating.notifications.a_2;

public class FloatMailApplication extends Application {
    private static String TAG = FloatMailApplication.class.getName();

    private SharedPreferences prefs;
    private static AsyncTask setupTask = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // test if lite build
        AppConfig.detectAppType(getApplicationContext());

        // Comes after detectAppType, so the AppConfig names set by the apply methods are in place
        // for everything from here on.
        Logger.init(getApplicationContext());
        Logger.info(TAG, "Application created");

        prefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());

        // Setup starts only when no task is running in this process and the "setup" flag is still
        // false; doSetup writes that flag first, so later launches skip this block even if profile
        // creation failed.
        if (setupTask == null && prefs.getBoolean("setup", false) == false) {
            setupTask = new SetupTask(getApplicationContext()).execute();

            Log.i(TAG, "issuing account change to server");
            if (!AppConfig.liteBuild) {
                Intent i = new Intent();
                // The action is a literal string rather than AppConfig.actionAccountChange, and it
                // is sent only when liteBuild is false.
                i.setAction("com.pelnozo.floatmaillite.intent.action.ACCOUNT_CHANGE");
                sendBroadcast(i);
            }
        }

        Log.i(TAG, "pinging server");
        MailUtils.startMailService(getApplicationContext());

        int profileId = prefs.getInt("active_profile_id", 0);
        Logger.info(TAG, "active profile ID: " + profileId);

        // The expiry is written only while "disable" is still 0, so it is fixed at the first trial
        // launch and is not pushed back on later starts.
        if (AppConfig.trialEnabled && prefs.getLong("disable", 0) == 0) {
            long expire = System.currentTimeMillis() +  604800000L; // 7 days
            prefs.edit().putLong("disable", expire).commit();
        }
    }

    @Override
    public void onTerminate() {
        Logger.close();

        // cancel(false) does not interrupt a running doInBackground; it only stops onPostExecute
        // from being delivered, so handlePostExecute will not clear setupTask. Android calls
        // onTerminate only in emulated process environments, so this cleanup does not run on real
        // devices.
        if (setupTask != null && !setupTask.isCancelled()) {
            try {
                setupTask.cancel(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "onTerminate(): The application closed");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Logger.info(TAG, "Overall device is low on memory");
        super.onLowMemory();
    }

    /**
     * A static nested class, so it holds only the Context passed in and no implicit reference to
     * the enclosing Application.
     */
    private static class SetupTask extends AsyncTask<Void, Void, Void> {

        private SharedPreferences prefs;
        private Context context;

        @Override
        protected Void doInBackground(Void... params) {
            return doSetup(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handlePostExecute(result);
        }

        public SetupTask(Context context) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            this.context = context;
        }

        protected Void doSetup(Void... arg) {
            prefs.edit().putBoolean("setup", true).commit();

            prefs.edit().putBoolean("cacheAlerts", true).commit();

            prefs.edit().putBoolean("second_line_hints", true).commit();

            a_2.a(context, 781288, true);

            MailUtils.StorageDirs.getUserSoundDir(context);

            prefs.edit().putInt("simple_crypto_enryption", 1).commit();

            // initPreferences writes settings_init in the same commit as the defaults, so the
            // defaults are written together with their flag.
            if (!prefs.getBoolean("settings_init", false)) {
                try {
                    initPreferences();
                } catch (Exception e) {
                    Logger.error(TAG, "Error: failure during init prefs");
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            // Check for existing profiles
            boolean hasProfile =
                    MailProviderContract.ProfileQueries.hasProfiles(context);

            if (!hasProfile) {
                // create default profile
                int profileId = MailProviderContract.ProfileQueries.
                        createDefaultProfile(context);

                // profileOK ends true only when both alert inserts succeed; if alert 0 succeeds
                // and alert 1 fails, it is reset to false and the closing setup write is skipped.
                if (profileId != -1) {
                    boolean profileOK = false;
                    boolean alertOK = MailProviderContract.AlertDefaults.
                            insertDefaultAlert(context, profileId, 0);


                    if (alertOK) {
                        profileOK = true;
                        Logger.info(TAG, "Profile setup successfully");
                    } else {
                        Logger.error(TAG, "Error cannot setup default alert");
                        profileOK = false;
                    }

                    alertOK = MailProviderContract.AlertDefaults.
                            insertDefaultAlert(context, profileId, 1);

                    if (alertOK) {
                        Logger.info(TAG, "Profile setup successfully");
                    } else {
                        Logger.error(TAG, "Error cannot setup default alert");
                        profileOK = false;
                    }

                    if (profileOK) {
                        prefs.edit().putBoolean("setup", true).commit();

                    }
                } else {
                    // When the first creation returns -1, creation is tried once more and its
                    // result is not checked before the error is logged.
                    MailProviderContract.ProfileQueries.
                            createDefaultProfile(context);
                    Logger.error(TAG, "Error: profile setup failed");
                }
            } else {
                Logger.error(TAG, "Error: default profile already exists");
            }
            return null;
        }

        protected void handlePostExecute(Void result) {
            super.onPostExecute(result);
            setupTask = null;
        }

        private void initPreferences() {
            final SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("alerts_enabled", true);

            // Popups default to on only in a lite build, so the full build starts with them off.
            editor.putBoolean("show_popup_nofications",
                    AppConfig.liteBuild);

            editor.putBoolean("vibrate_on_silent", true);
            editor.putBoolean("show_disconnects", true);

            editor.putInt("notice_action", 2);

            editor.putBoolean("enable_do_not_disturb", false);
            editor.putBoolean("log_file", false);

            editor.putBoolean("settings_init", true);

            editor.putInt("do_not_disturb_start_hour",
                    AppConfig.dndStartHour);
            editor.putInt("do_not_disturb_start_min",
                    AppConfig.dndStartMinute);
            editor.putInt("do_not_disturb_end_hour",
                    AppConfig.dndEndHour);
            editor.putInt("do_not_disturb_end_min",
                    AppConfig.dndEndMinute);

            editor.commit();
        }
    }
}
