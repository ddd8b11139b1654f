/*
 * Runs account checks as a sticky service. Each start command scans the visible accounts in the
 * provider, starts an AccountThread for those due, and sets one wake-up alarm whose broadcast goes
 * to FloatMailServiceStarter with the scan action. Threads report through ScanCallback on their
 * own threads, and the handler moves that work onto the main thread so the threads map changes
 * only there. An account-change start cancels every thread first, so the scan that follows starts
 * all accounts fresh.
 */
package com.pelnozo.floatmaillib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.service.account.AccountThread;

import java.util.HashMap;

/**
 * Holds one AccountThread per visible account and sets the periodic check alarm. Started, and
 * stopped, by FloatMailServiceStarter; clients bind to it for the sound manager.
 */
public class FloatMailService extends Service implements AccountThread.ScanCallback {

    /**
     * Threads by account id, touched on the main thread only. A polling account's finished thread
     * stays here: its last activity time says when the account is due again.
     */
    final HashMap<Integer, AccountThread> threads = new HashMap<Integer, AccountThread>();
    private Handler handler;
    private AlertSoundManager soundManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so posted runnables run there.
        handler = new Handler();
        soundManager = AlertSoundManager.getInstance(getApplicationContext());
        soundManager.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent, including the null one after a sticky restart, only scans.
        if (intent != null && AppConfig.actionAccountChange.equals(intent.getAction())) {
            cancelThreads();
        }
        scan();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return soundManager.getBinder();
    }

    @Override
    public void onDestroy() {
        // Cancelling with a matching PendingIntent stops the alarm, which would otherwise still
        // fire after the service is gone.
        cancelThreads();
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(scanIntent());
        soundManager.stop();
        super.onDestroy();
    }

    /**
     * Asks each thread to cancel, then forgets them all; threads are not joined, so one may still
     * finish after this returns.
     */
    private void cancelThreads() {
        for (AccountThread thread : threads.values()) {
            thread.cancel();
        }
        threads.clear();
    }

    /**
     * Starts a thread for each visible account that has none alive and is due, then sets the scan
     * alarm for the earliest polling account due, or pollInterval from now when there is none.
     */
    private void scan() {
        // Elapsed realtime matches the ELAPSED_REALTIME_WAKEUP alarm type used below.
        long now = SystemClock.elapsedRealtime();
        long next = Long.MAX_VALUE;
        Cursor cursor = getContentResolver().query(MailProviderContract.accountUri, null, "hidden=0", null, null);
        while (cursor != null && cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            int accountId = values.getAsInteger("_id");
            int interval = values.getAsInteger("checkInterval");
            AccountThread thread = threads.get(accountId);
            // Start when there is no entry, or when a polling account's earlier thread has ended
            // and its interval has passed. Example: interval 600000, last activity 1000000 and now
            // 1500000 give 500000, so it is not due and the alarm is set for 1600000. A push
            // account whose thread is still kept is never restarted here.
            if (thread == null || !thread.isAlive() && interval > 0 && now - thread.getLastActivityTime() >= interval) {
                thread = new AccountThread(this, values, 0, "", handler, this);
                threads.put(accountId, thread);
                thread.open();
                thread.start();
            }
            // Push accounts do not affect when the alarm fires.
            if (interval > 0) {
                next = Math.min(next, thread.getLastActivityTime() + interval);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                next == Long.MAX_VALUE ? now + AppConfig.pollInterval : next, scanIntent());
    }

    private PendingIntent scanIntent() {
        Intent intent = new Intent(this, FloatMailServiceStarter.class).setAction(AppConfig.actionServiceScan);
        // Request code 0 and FLAG_UPDATE_CURRENT make every call match the same PendingIntent,
        // which is what lets set replace it and cancel find it.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs on the account's thread: the service's handler drops a finished push thread, so the
     * next scan starts it again.
     */
    @Override
    public void onScanFinished(final AccountThread ath, final int accountId, int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops only a push account's thread, and only if it is still the map's entry, so
                // a newer thread started after an account change is not removed.
                if (ath.getCheckInterval() <= 0 && threads.get(accountId) == ath) {
                    threads.remove(accountId);
                }
            }
        });
    }

    @Override
    public void onMessageScanned(AccountThread ath, int accountId, String localId, int statusCode) {
    }
}
