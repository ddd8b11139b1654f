/*
 * Dispatches on the broadcast's action alone. The service intent is built once with that same
 * action copied onto it, so the service can tell why it was woken. Only the two sound actions
 * bypass the service entirely.
 */
package com.pelnozo.floatmaillib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnozo.floatmaillib.AppConfig;

/**
 * Receives the mail service's pings and alarms: actionPingEnv stops the service, actionPlay and
 * actionStopPlay go to the sound manager, and every other action (ping, boot, scan alarm, account
 * change) starts the service, which checks the accounts that are due.
 */
public class FloatMailServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = new Intent(context, FloatMailService.class).setAction(action);
        if (AppConfig.actionPingEnv.equals(action)) {
            context.stopService(service);
        } else if (AppConfig.actionPlay.equals(action)) {
            // The sound manager singleton is reached through the application context rather than
            // the receiver's own. The alarm's extras are handed on unchanged.
            AlertSoundManager.getInstance(context.getApplicationContext()).onRepeatAlarm(intent.getExtras());
        } else if (AppConfig.actionStopPlay.equals(action)) {
            AlertSoundManager.getInstance(context.getApplicationContext()).stopAll();
        } else {
            context.startService(service);
        }
    }
}
