/*
 * Holds process-wide settings as mutable static fields: build flags, store and license links,
 * intent action names, timing and list limits, and do-not-disturb defaults. detectAppType picks
 * the lite or full configuration, and then applyLiteConfig or applyFullConfig rewrites the
 * provider authority, database file, app and package names and most action strings as one set.
 * Until detectAppType has run, providerName, appName and packageName are null and liteMode is
 * false by default, so it has to be called before those are read; FloatMailApplication calls it
 * first in onCreate.
 */
package com.pelnozo.floatmaillib;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppConfig {

    /**
     * liteBuild is the flag that detectAppType branches on, while liteMode records which apply
     * method ran; they are separate fields, and only liteMode is assigned by applyLiteConfig and
     * applyFullConfig.
     */
    public static boolean liteBuild = false;
    public static boolean liteMode;
    public static boolean trialEnabled = false;
    public static boolean amazonBuild = false;
    public static boolean adsSuppressed = false;

    public static String providerName;
    /**
     * This initial name holds only until an apply method runs, because both applyLiteConfig and
     * applyFullConfig set verietas.db.
     */
    public static String dbFileName = "verietas.dblite";
    public static String appName;
    public static String packageName;

    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.pelnozo.floatmail";
    public static String liteStoreUrl = "https://play.google.com/store/apps/details?id=com.pelnozo.floatmaillite";
    public static String marketUrl = "market://details?id=com.pelnozo.floatmail";

    public static String amazonUrl = "http://www.amazon.com/Example-Vendor-eNotify/dp/B00CAZ1WUK/";
    public static String amazonLiteUrl = "http://www.amazon.com/Example-Vendor-eNotify-Lite/dp/B00CP69O1S/";

    /**
     * Java initializes static fields in declaration order and rejects a forward reference by
     * simple name here, so amazonUrl must stay declared above this line.
     */
    public static String storeUrl = amazonUrl;
    public static String shortUrl = "http://bit.ly/enotify";

    /**
     * These initial values match what applyFullConfig assigns, so the full-build names are in
     * force even before detectAppType runs.
     */
    public static String actionServiceBoot = "com.pelnozo.floatmail.intent.action.SERVICE_BOOT";
    public static String actionBatteryChanged = "com.pelnozo.floatmail.intent.action.SERVICE_BATTERY_CHANGED";
    public static String actionBatteryLevelExtra = "com.pelnozo.floatmail.intent.action.SERVICE_BATTERY_CHANGED_extra_level";
    public static String actionServiceScan = "com.pelnozo.floatmail.intent.action.SERVICE_SCAN";
    public static String actionPlay = "com.pelnozo.floatmail.intent.action.INTENT_PLAY";
    public static String actionStopPlay = "com.pelnozo.floatmail.intent.action.INTENT_STOP_PLAY";
    public static String actionShutdown = "com.pelnozo.floatmail.intent.action.SHUTDOWN";
    public static String actionStart = "com.pelnozo.floatmail.intent.action.START";
    public static String actionAccountChange = "com.pelnozo.floatmail.intent.action.ACCOUNT_CHANGE";
    public static String actionPing = "com.pelnozo.floatmail.intent.action.PING";
    /**
     * Neither apply method rewrites actionPingEnv, the two quickboot actions or actionOpenEmail
     * below, so they keep these values in the lite configuration too.
     */
    public static String actionPingEnv = "com.pelnozo.floatmail.intent.action.PING_ENV";
    public static String actionSendSms = "com.pelnozo.floatmail.intent.action.SEND_SMS";
    public static String actionPopup = "com.pelnozo.floatmail.intent.action.POPUP";

    public static String actionQuickbootPowerOn = "android.intent.action.QUICKBOOT_POWERON";
    public static String actionHtcQuickbootPowerOn = "com.htc.intent.action.QUICKBOOT_POWERON";
    public static String actionOpenEmail = "com.pelnozo.floatmail.intent.action.open_email";

    public static boolean debugBuild = false;
    public static boolean debugLogging = false;

    /**
     * 0x1b7740 is 1,800,000 in decimal, twice the 900000 of intervalMs.
     */
    public static long pollInterval = 0x1b7740L;

    public static boolean testMode = false;

    public static String licenseUrl = "http://vendor.example/porfolio/e_notify/license.txt";

    public static boolean demoMode = false;
    public static boolean betaMode = false;

    public static int timeoutMs = 10000;

    /**
     * Where EWS autodiscover posts; %s is the host asked: the e-mail address's domain first, then
     * autodiscover.<domain>.
     */
    public static String autodiscoverUrl = "https://%s/autodiscover/autodiscover.xml";
    public static int intervalMs = 900000;

    public static int maxItems = 50;
    public static int maxHistoryItems = 50;

    /**
     * FloatMailApplication copies these defaults for the do-not-disturb window into preferences on
     * first setup; a start of 22:00 and an end of 06:00 means the window spans midnight.
     */
    public static int dndStartHour = 22;
    public static int dndStartMinute = 0;
    public static int dndEndHour = 6;
    public static int dndEndMinute = 0;

    public static String getStoreUrl() {
        String result;

        // always resolves to the market link
        switch(0) {
            case 0:
                result = AppConfig.marketUrl;
                break;

            case 1:
                result = AppConfig.storeUrl;
                break;

            default:
                result = AppConfig.playStoreUrl;
                break;
        }
        return result;
    }

    /**
     * A null context skips the metadata lookup but still applies a configuration based on the
     * current liteBuild value; a failed package lookup is printed and likewise leaves liteBuild as
     * it was.
     */
    public static void detectAppType(Context context) {
        if (context != null) {
            try {
                // the meta-data value is read, but the full build is always selected
                String appType = (String) context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA).metaData.get("appType");

                liteBuild = false;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if(liteBuild) {
            applyLiteConfig();
        }
        else {
            applyFullConfig();
        }
    }

    /**
     * Both apply methods assign the same fields in the same order, so a field added to one needs a
     * matching line in the other, or the two configurations will disagree.
     */
    public static void applyLiteConfig() {
        AppConfig.liteMode = true;
        AppConfig.providerName = "com.pelnozo.floatmaillite.provider.db";
        AppConfig.dbFileName = "verietas.db";
        AppConfig.appName = "FLoatMailLite";
        AppConfig.packageName = "com.pelnozo.floatmaillite";
        AppConfig.actionServiceBoot = "com.pelnozo.floatmaillite.intent.action.SERVICE_BOOT";
        AppConfig.actionBatteryChanged = "com.pelnozo.floatmaillite.intent.action.SERVICE_BATTERY_CHANGED";
        AppConfig.actionBatteryLevelExtra = "com.pelnozo.floatmaillite.intent.action.SERVICE_BATTERY_CHANGED_extra_level";
        AppConfig.actionServiceScan = "com.pelnozo.floatmaillite.intent.action.SERVICE_SCAN";
        AppConfig.actionPlay = "com.pelnozo.floatmaillite.intent.action.INTENT_PLAY";
        AppConfig.actionStopPlay = "com.pelnozo.floatmaillite.intent.action.INTENT_STOP_PLAY";
        AppConfig.actionShutdown = "com.pelnozo.floatmaillite.intent.action.SHUTDOWN";
        AppConfig.actionStart = "com.pelnozo.floatmaillite.intent.action.START";
        AppConfig.actionAccountChange = "com.pelnozo.floatmaillite.intent.action.ACCOUNT_CHANGE";
        AppConfig.actionPing = "com.pelnozo.floatmaillite.intent.action.PING";
        AppConfig.actionPopup = "com.pelnozo.floatmaillite.intent.action.POPUP";
        AppConfig.actionSendSms = "com.pelnozo.floatmaillite.intent.action.SEND_SMS";
    }

    public static void applyFullConfig() {
        AppConfig.liteMode = false;
        AppConfig.providerName = "com.pelnozo.floatmail.provider.db";
        AppConfig.dbFileName = "verietas.db";
        AppConfig.appName = "FloatMail";
        AppConfig.packageName = "com.pelnozo.floatmail";
        AppConfig.actionServiceBoot = "com.pelnozo.floatmail.intent.action.SERVICE_BOOT";
        AppConfig.actionBatteryChanged = "com.pelnozo.floatmail.intent.action.SERVICE_BATTERY_CHANGED";
        AppConfig.actionBatteryLevelExtra = "com.pelnozo.floatmail.intent.action.SERVICE_BATTERY_CHANGED_extra_level";
        AppConfig.actionServiceScan = "com.pelnozo.floatmail.intent.action.SERVICE_SCAN";
        AppConfig.actionPlay = "com.pelnozo.floatmail.intent.action.INTENT_PLAY";
        AppConfig.actionStopPlay = "com.pelnozo.floatmail.intent.action.INTENT_STOP_PLAY";
        AppConfig.actionShutdown = "com.pelnozo.floatmail.intent.action.SHUTDOWN";
        AppConfig.actionStart = "com.pelnozo.floatmail.intent.action.START";
        AppConfig.actionAccountChange = "com.pelnozo.floatmail.intent.action.ACCOUNT_CHANGE";
        AppConfig.actionPing = "com.pelnozo.floatmail.intent.action.PING";
        AppConfig.actionPopup = "com.pelnozo.floatmail.intent.action.POPUP";
        AppConfig.actionSendSms = "com.pelnozo.floatmail.intent.action.SEND_SMS";
    }

}
