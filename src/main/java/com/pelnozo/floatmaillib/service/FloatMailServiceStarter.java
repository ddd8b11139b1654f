package com.pelnozo.floatmaillib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the mail service's pings and alarms. Does nothing yet: the issue "Mail checking
 * service" fills it.
 */
public class FloatMailServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
