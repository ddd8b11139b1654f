/*
 * Static helpers over the app's content provider, plus fixed lookup tables. initUris builds every
 * Uri field from AppConfig.providerName and must run before any query, insert or delete helper,
 * since those fields are null until then. The nested query classes go through ContentResolver to
 * create and read profiles, insert a default alert row built partly from default
 * SharedPreferences, delete EWS state or an account's message rows, and count visible accounts.
 * AccountSettings also converts poll-interval labels to and from milliseconds, keeps a static
 * table of preset ServerConfig entries indexed by account type and keyed by protocol, and maps
 * type numbers to string resources. The remaining classes parse comma lists and describe weekday
 * bitmasks.
 */
package com.pelnozo.floatmaillib.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.log.Logger;

import java.util.Hashtable;
import java.util.Vector;

public class MailProviderContract {

    /**
     * Shared static state: all fifteen URIs are null until initUris runs, and any helper below
     * used before that would query with a null Uri.
     */
    public static Uri batteryAlertUri;
    public static Uri accountUri;
    public static Uri folderUri;
    public static Uri historyUri;
    public static Uri profileUri;
    public static Uri alertUri;
    public static Uri triggerUri;
    public static Uri scheduleUri;
    public static Uri messageUri;
    public static Uri notificationUri;
    public static Uri ewsUri;
    public static Uri dataUri;
    public static Uri popupUri;
    public static Uri vibrateUri;
    public static Uri autoRespondUri;

    /**
     * Outer tag; EwsStateCleaner and AccountStateCleaner log under it because they declare none of
     * their own.
     */
    public static final String tag = MailProviderContract.class.getName();

    // Builds the content URIs from the configured provider authority.
    public static void initUris() {
        // Each URI joins the content scheme, the authority and one fixed path segment such as
        // /account. Rerunning rebuilds all fields, so a changed providerName only applies after
        // another call.
        batteryAlertUri = Uri.parse("content://" + AppConfig.providerName + "/batteryAlert");
        accountUri = Uri.parse("content://" + AppConfig.providerName + "/account");
        folderUri = Uri.parse("content://" + AppConfig.providerName + "/folder");
        historyUri = Uri.parse("content://" + AppConfig.providerName + "/history");
        profileUri = Uri.parse("content://" + AppConfig.providerName + "/profile");
        alertUri = Uri.parse("content://" + AppConfig.providerName + "/alert");
        triggerUri = Uri.parse("content://" + AppConfig.providerName + "/trigger");
        scheduleUri = Uri.parse("content://" + AppConfig.providerName + "/schedule");
        messageUri = Uri.parse("content://" + AppConfig.providerName + "/message");
        notificationUri = Uri.parse("content://" + AppConfig.providerName + "/notification");
        ewsUri = Uri.parse("content://" + AppConfig.providerName + "/ews");
        dataUri = Uri.parse("content://" + AppConfig.providerName + "/data");
        popupUri = Uri.parse("content://" + AppConfig.providerName + "/popup");
        vibrateUri = Uri.parse("content://" + AppConfig.providerName + "/vibrate");
        autoRespondUri = Uri.parse("content://" + AppConfig.providerName + "/autoRespond");
    }

    /**
     * Indexes 0 to 7 each select a launcher icon colour variant; any other index, such as 9 or -1,
     * falls back to the index-0 icon.
     */
    public static int getLauncherIcon(int index) {
        int drawable;
        switch (index) {
            case 0 : drawable = AppResources.Drawables.ic_launcher; break;
            case 1 : drawable = AppResources.Drawables.ic_launcher_red; break;
            case 2 : drawable = AppResources.Drawables.ic_launcher_gray; break;
            case 3 : drawable = AppResources.Drawables.ic_launcher_purple; break;
            case 4 : drawable = AppResources.Drawables.ic_launcher_green; break;
            case 5 : drawable = AppResources.Drawables.ic_launcher_pink; break;
            case 6 : drawable = AppResources.Drawables.ic_launcher_brown; break;
            case 7 : drawable = AppResources.Drawables.ic_launcher_yellow; break;
            default :
                drawable = AppResources.Drawables.ic_launcher;
        }
        return drawable;
    }

    public static class ProfileQueries {

        private static final String tag = ProfileQueries.class.getName();

        /**
         * All columns and rows are requested only to test for existence. The result is true only
         * for a non-null cursor with at least one row, and the finally block closes the cursor
         * even if getCount throws.
         */
        public static boolean hasProfiles(Context cxt) {
            ContentResolver cr = cxt.getContentResolver();
            String columns[];
            String where;
            String whereArgs[];
            String orderBy;
            boolean returnValue = false;

            Cursor c = null;

            try {
                columns = null;
                where = null;
                whereArgs = null;
                orderBy = null;
                c = cr.query(MailProviderContract.profileUri, columns, where, whereArgs, orderBy);
                if (c != null && c.getCount() > 0) {
                    returnValue = true;
                }
            }
            finally {
                if (c != null) c.close();
            }
            return returnValue;
        }

        /**
         * Inserts an inactive profile with count 1 and the localized default name. The new id is
         * read from the second path segment of the returned URI: a URI ending in /profile/12 has
         * segments profile and 12, giving 12, which is saved as active_profile_id with a
         * synchronous commit and then returned. If the insert returns null, -1 is returned and
         * preferences are left untouched; a non-numeric segment throws NumberFormatException.
         */
        public static int createDefaultProfile(Context cxt) {
            ContentResolver cr = cxt.getContentResolver();
            ContentValues values;
            int defaultId = -1;

            values = new ContentValues();
            values.put("active", 0);
            values.put("count", 1);
            values.put("name", cxt.getString(AppResources.Strings.default_profile));
            Uri profileInsertUri = cr.insert(MailProviderContract.profileUri, values);
            if (profileInsertUri == null) {
                Log.e(tag, "Insert failed: default profile");
            }
            else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
                defaultId = Integer.parseInt(profileInsertUri.getPathSegments().get(1));
                prefs.edit().putInt("active_profile_id", defaultId).commit();
            }
            return defaultId;
        }

        /**
         * Returns an empty string when the cursor is null or no row has that _id; otherwise it
         * returns the name column of the first matching row. The early returns still pass through
         * finally, so the cursor is closed on every path.
         */
        public static String getProfileName(Context cxt, String profileId) {
            ContentResolver cr = cxt.getContentResolver();
            String columns[];
            String where;
            String whereArgs[];
            String orderBy;
            String profileName = "";

            Cursor c = null;
            try {
                columns = null;
                where = "_id=?";
                whereArgs = new String[] { profileId };
                orderBy = null;
                c = cr.query(MailProviderContract.profileUri, columns, where, whereArgs, orderBy);
                if (c == null) return profileName;
                if (c.getCount() == 0) return profileName;
                // Get the profile name
                c.moveToFirst();
                profileName = c.getString(c.getColumnIndex("name"));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return profileName;
        }
    }

    public static class AlertDefaults {

        private static final String tag = AlertDefaults.class.getName();

        /**
         * Builds one alert row for the profile from fixed defaults plus text-to-speech settings
         * copied from default SharedPreferences, then inserts it. Returns false only when the
         * insert yields no URI. Saved preference values win over the literal fallbacks used here.
         */
        public static boolean insertDefaultAlert(Context cxt, int profile_id, int messageType) {
            ContentResolver cr = cxt.getContentResolver();
            ContentValues values;
            values = new ContentValues();
            values.put("name", cxt.getString(AppResources.Strings.default_alert));
            values.put("fireOrder", 0);
            values.put("overrideSilent", 0);
            values.put("overrideVolume", 4);
            values.put("profile_id", profile_id);
            values.put("repeat", 0);
            values.put("repeatCount", 1);
            values.put("repeatInterval", 60000);
            values.put("showLocalNotice", 1);
            values.put("displayName", cxt.getString(AppResources.Strings.default_sound_name));
            values.put("soundType", 8);
            values.put("soundFile", "Alerts/Instruments/BellChime.mp3");
            values.put("type", 1);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
            String ttsAfter = prefs.getString("tts_after", "");
            values.put("ttsAfter", ttsAfter);

            String preSender = prefs.getString("tts_pre_sender", "Message From");
            values.put("ttsPreSender", preSender);

            String pre_subject;
            // messageType only changes the fallback used when tts_pre_subject is unset: Subject
            // for 0, Text for any other value. A stored preference is used as is in both cases.
            if (messageType == 0) {
                pre_subject = prefs.getString("tts_pre_subject", "Subject");
            }
            else {
                pre_subject = prefs.getString("tts_pre_subject", "Text");
            }
            values.put("ttsPreSubjecct", pre_subject);

            // The boolean preference is stored as 1 or 0; an unset preference counts as true,
            // giving 1.
            int readSubject = prefs.getBoolean("tts_read_subject", true) ? 1 : 0;
            values.put("ttsReadSubject", readSubject);

            values.put("messageType", messageType);

            Uri alertInsertUri = cr.insert(MailProviderContract.alertUri, values);
            if (alertInsertUri == null) {
                Log.e(tag, "insert failed: default alert");
                return false;
            } else {
                return true;
            }
        }
    }

    public static class EwsStateCleaner {

        /**
         * Deletes the ews row whose _id equals accountId. A count of zero or less just logs that
         * there was nothing to clear; a missing row raises no exception.
         */
        public static void clearEwsState(Context cxt, String accountId) {

            ContentResolver cr = cxt.getContentResolver();
            String where = "_id=?";
            String[] whereArgs = new String[] { accountId };
            int num = cr.delete(MailProviderContract.ewsUri, where, whereArgs);
            if (num <= 0) {
                Logger.log(tag, "clear state: no EWS account state");
            } else {
                Logger.log(tag, "clear state: EWS account state cleared");
            }
        }
    }

    public static class AccountStateCleaner {
        /**
         * Removes every message row whose account_id matches and logs whether any row went.
         */
        public static void clearAccountState(Context cxt, String accountId) {

            ContentResolver cr = cxt.getContentResolver();
            String where = "account_id=?";
            String[] whereArgs = new String[] { accountId };
            int num = cr.delete(MailProviderContract.messageUri, where, whereArgs);
            if (num <= 0) {
                Logger.log(tag, "clear state: no account state");
            } else {
                Logger.log(tag, "clear state: account state cleared");
            }
        }
    }

    public static class AccountSettings {

        // Counts the accounts that are not hidden.
        public static int countVisibleAccounts(Context cxt) {
            ContentResolver cr = cxt.getContentResolver();
            Cursor c = null;
            try {
                // Only _id is projected because only the row count is used. hidden=0 is a literal
                // selection with no arguments, and a null cursor counts as zero accounts.
                String[] columns = { "_id" };
                c = cr.query(MailProviderContract.accountUri, columns, "hidden=0", null, null);
                if (c == null) {
                    return 0;
                }
                return c.getCount();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        public static class IntervalLabels {
            /**
             * Compares label against each localized interval string in turn and returns
             * milliseconds, with -1 for the push label. Any unmatched label yields 600000, the
             * every-10-minutes value, and a null label throws NullPointerException.
             * getIntervalLabel is the inverse, so for the seven listed values a label round trip
             * returns the same number: 300000 maps to the every_5_minutes string and back to
             * 300000.
             */
            public static int parseIntervalLabel(Context cxt, String label) {
                int result;
                if (label.equals(cxt.getString(AppResources.Strings.push_email))) {
                    result = -1;
                } else if (label.equals(cxt.getString(AppResources.Strings.every_minute))) {
                    result = 60000;
                } else if (label.equals(cxt.getString(AppResources.Strings.every_5_minutes))) {
                    result = 300000;
                } else if (label.equals(cxt.getString(AppResources.Strings.every_10_minutes))) {
                    result = 600000;
                } else if (label.equals(cxt.getString(AppResources.Strings.every_15_minutes))) {
                    result = 900000;
                } else if (label.equals(cxt.getString(AppResources.Strings.every_30_minutes))) {
                    result = 1800000;
                } else if (label.equals(cxt.getString(AppResources.Strings.every_hour))) {
                    result = 3600000;
                } else {
                    result = 600000;
                }
                return result;
            }

            /**
             * Unlisted values take the every_10_minutes label, so 120000 becomes that label and
             * parses back as 600000, not 120000.
             */
            public static String getIntervalLabel(Context cxt, int value) {
                int resid;
                switch (value) {
                    case -1: resid = AppResources.Strings.push_email; break;
                    case 60000: resid = AppResources.Strings.every_minute; break;
                    case 300000: resid = AppResources.Strings.every_5_minutes; break;
                    case 600000: resid = AppResources.Strings.every_10_minutes; break;
                    case 900000: resid = AppResources.Strings.every_15_minutes; break;
                    case 1800000: resid = AppResources.Strings.every_30_minutes; break;
                    case 3600000: resid = AppResources.Strings.every_hour; break;
                    default:
                        resid = AppResources.Strings.every_10_minutes;
                }
                return cxt.getString(resid);
            }
        }

        public static class ProviderTable {

            // Pre-defined account types

            private static Vector providers;
            static {
                providers = new Vector();

                // Exchange
                Hashtable types0 = new Hashtable();
                // This protocol 3 entry has neither a preset host nor a host label resource
                // (hostLabelId -1). Like every entry at positions 0 and 7, it never sets smtpHost
                // or smtpPort, so those getters return null for them.
                ServerConfig exchange = new ServerConfig();
                exchange.accountType = 0;
                exchange.protocol = 3;
                exchange.imapHost = "";
                exchange.hostLabelId = -1;
                exchange.security = 0;
                exchange.canSync = false;
                // 1800000 matches the every-30-minutes value in IntervalLabels, while the -1 used
                // on other entries matches the push label.
                exchange.pollIntervalMs = 1800000;
                exchange.pushEnabled = false;
                types0.put(exchange.protocol, exchange);
                ServerConfig generic = new ServerConfig();
                generic.accountType = 0;
                generic.protocol = 1;
                generic.imapHost = "";
                // Entries here and at position 7 that have an empty imapHost carry a string
                // resource in hostLabelId instead; the preset-host entries keep -1.
                generic.hostLabelId = AppResources.Strings.imap_host;
                generic.security = 1;
                generic.usesSsl = true;
                generic.canSync = true;
                generic.pollIntervalMs = -1;
                generic.pushEnabled = true;
                types0.put(generic.protocol, generic);
                providers.add(types0);

                // Gmail
                Hashtable types1 = new Hashtable();
                // IMAP
                ServerConfig gmailImap = new ServerConfig();
                gmailImap.accountType = 1;
                gmailImap.protocol = 1;
                gmailImap.imapHost = "imap.gmail.com";
                gmailImap.smtpHost = "smtp.gmail.com";
                gmailImap.smtpPort = "587";
                gmailImap.hostLabelId = -1;
                gmailImap.security = 1;
                gmailImap.canSync = true;
                gmailImap.pollIntervalMs = -1;
                gmailImap.pushEnabled = true;
                types1.put(gmailImap.protocol, gmailImap);
                providers.add(types1);

                // AOL
                Hashtable types2 = new Hashtable();
                // IMAP
                ServerConfig aolImap = new ServerConfig();
                aolImap.accountType = 2;
                aolImap.protocol = 1;
                aolImap.imapHost = "imap.aol.com";
                aolImap.smtpHost = "smtp.aol.com";
                aolImap.smtpPort = "587";
                aolImap.hostLabelId = -1;
                aolImap.security = 0;
                aolImap.canSync = true;
                aolImap.pollIntervalMs = -1;
                aolImap.pushEnabled = true;
                types2.put(aolImap.protocol, aolImap);
                providers.add(types2);

                // AIM
                Hashtable types3 = new Hashtable();
                // IMAP
                ServerConfig aimImap = new ServerConfig();
                aimImap.accountType = 3;
                aimImap.protocol = 1;
                aimImap.imapHost = "imap.aim.com";
                aimImap.smtpHost = "smtp.aim.com";
                aimImap.smtpPort = "587";
                aimImap.hostLabelId = -1;
                aimImap.security = 0;
                aimImap.canSync = true;
                aimImap.pollIntervalMs = -1;
                aimImap.pushEnabled = true;
                types3.put(aimImap.protocol, aimImap);
                providers.add(types3);

                // Yahoo
                Hashtable types4 = new Hashtable();
                // IMAP
                ServerConfig yahooImap = new ServerConfig();
                yahooImap.accountType = 4;
                yahooImap.protocol = 1;
                yahooImap.imapHost = "imap.mail.yahoo.com";
                yahooImap.smtpHost = "smtp.mail.yahoo.com";
                yahooImap.smtpPort = "587";
                yahooImap.hostLabelId = -1;
                yahooImap.security = 1;
                yahooImap.canSync = true;
                yahooImap.pollIntervalMs = 1800000;
                yahooImap.pushEnabled = true;
                // Overrides the INBOX default set in the ServerConfig constructor; this is the
                // only entry that does.
                yahooImap.inboxFolder = "Inbox";
                types4.put(yahooImap.protocol, yahooImap);
                providers.add(types4);

                // Hotmail
                Hashtable types5 = new Hashtable();
                // POP3
                ServerConfig hotmailPop3 = new ServerConfig();
                hotmailPop3.accountType = 5;
                hotmailPop3.protocol = 2;
                // The imapHost field also carries the incoming host for POP3 entries; there is no
                // separate POP3 host field.
                hotmailPop3.imapHost = "pop3.live.com";
                hotmailPop3.smtpHost = "smtp.live.com";
                hotmailPop3.smtpPort = "587";
                hotmailPop3.hostLabelId = -1;
                hotmailPop3.security = 1;
                hotmailPop3.canSync = true;
                hotmailPop3.pollIntervalMs = 1800000;
                hotmailPop3.pushEnabled = false;
                types5.put(hotmailPop3.protocol, hotmailPop3);
                providers.add(types5);

                // iCloud
                Hashtable types6 = new Hashtable();
                // IMAP
                ServerConfig icloudImap = new ServerConfig();
                icloudImap.accountType = 6;
                icloudImap.protocol = 1;
                icloudImap.imapHost = "imap.mail.me.com";
                icloudImap.smtpHost = "smtp.mail.me.com";
                icloudImap.smtpPort = "587";
                icloudImap.hostLabelId = -1;
                icloudImap.security = 1;
                icloudImap.canSync = true;
                icloudImap.pollIntervalMs = -1;
                icloudImap.pushEnabled = true;
                types6.put(icloudImap.protocol, icloudImap);
                providers.add(types6);

                // Other
                Hashtable types7 = new Hashtable();
                // IMAP
                ServerConfig otherImap = new ServerConfig();
                otherImap.accountType = 7;
                otherImap.protocol = 1;
                otherImap.imapHost = "";
                otherImap.hostLabelId = AppResources.Strings.imap_host;
                otherImap.security = 1;
                otherImap.usesSsl = true;
                otherImap.canSync = true;
                otherImap.pollIntervalMs = -1;
                otherImap.pushEnabled = true;
                types7.put(otherImap.protocol, otherImap);
                // POP3
                ServerConfig otherPop3 = new ServerConfig();
                otherPop3.accountType = 7;
                otherPop3.protocol = 2;
                otherPop3.imapHost = "";
                otherPop3.hostLabelId = AppResources.Strings.pop3_host;
                otherPop3.security = 1;
                otherPop3.usesSsl = true;
                otherPop3.canSync = true;
                otherPop3.pollIntervalMs = 1800000;
                otherPop3.pushEnabled = false;
                types7.put(otherPop3.protocol, otherPop3);
                providers.add(types7);

                // Office 365
                Hashtable types8 = new Hashtable();
                // IMAP
                ServerConfig office365Imap = new ServerConfig();
                office365Imap.accountType = 8;
                office365Imap.protocol = 1;
                office365Imap.imapHost = "outlook.office365.com";
                office365Imap.smtpHost = "smtp.office365.com";
                office365Imap.smtpPort = "587";
                office365Imap.hostLabelId = -1;
                office365Imap.security = 1;
                office365Imap.canSync = true;
                office365Imap.pollIntervalMs = -1;
                office365Imap.pushEnabled = true;
                types8.put(office365Imap.protocol, office365Imap);
                providers.add(types8);
            }

            /**
             * Returns the protocol of whatever key the Hashtable iterator yields first; looking up
             * that key returns the config whose protocol equals it. For single-entry positions
             * this is unambiguous, but for positions 0 and 7, which have two keys each, the result
             * follows Hashtable's iteration order rather than insertion order.
             */
            public static int getProviderType(int index) {
                Hashtable types = (Hashtable)providers.get(index);
                Integer key = (Integer) types.keySet().iterator().next();
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).protocol;
            }

            /**
             * For this and every getter below, index must be 0 to 8 or Vector.get throws
             * ArrayIndexOutOfBoundsException. key must be a protocol present at that index;
             * otherwise the lookup gives null and the field access throws NullPointerException.
             * For example, getImapHost(7, 2) returns the empty POP3 host, while getImapHost(1, 2)
             * throws.
             */
            public static String getImapHost(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).imapHost;
            }

            public static String getSmtpHost(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).smtpHost;
            }

            public static String getSmtpPort(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).smtpPort;
            }

            public static int getPollIntervalMs(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).pollIntervalMs;
            }

            public static String getDescription(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).description;
            }

            public static String getDomain(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).domain;
            }

            public static String getInboxFolder(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).inboxFolder;
            }

            public static int getPrimaryFolderId(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).primaryFolderId;
            }

            public static int getSecurity(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).security;
            }

            public static int getAcceptAllCerts(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).acceptAllCerts;
            }

            public static int getWakelock(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).wakelock;
            }

            public static boolean isPushEnabled(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).pushEnabled;
            }

            public static int getHostLabelId(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).hostLabelId;
            }

            public static boolean usesSsl(int index, int key) {
                return ((ServerConfig)((Hashtable)providers.get(index)).get(key)).usesSsl;
            }
        }

        /**
         * Plain holder for one preset. The constructor defaults apply to any field an entry leaves
         * unset: acceptAllCerts 0, wakelock -1, primaryFolderId 1, INBOX, and empty description
         * and domain. smtpHost and smtpPort have no default and stay null unless assigned.
         */
        public static class ServerConfig {
            public int accountType;
            public int protocol;
            public String imapHost;
            public String smtpHost;
            public String smtpPort;
            public int pollIntervalMs;
            public String description;
            public String domain;
            public int acceptAllCerts;
            public int security;
            public int wakelock;
            public String inboxFolder;
            public int primaryFolderId;
            /**
             * These four fields are not public, but the enclosing top-level class can still set
             * and read them, which is how the static table and the getters reach them.
             */
            boolean pushEnabled;
            private int hostLabelId;
            private boolean usesSsl;
            private boolean canSync;

            public ServerConfig(){
                acceptAllCerts = 0;
                wakelock = -1;
                description = "";
                domain = "";
                inboxFolder = "INBOX";
                primaryFolderId = 1;
                pushEnabled = true;
                hostLabelId = -1;
                usesSsl = false;
                canSync = true;
            }
        }

        public static class ServerTypeNames {

            /**
             * Returns a string resource id, not text, so callers still have to resolve it. The
             * cases are not in numeric order, and any type outside 0 to 8 falls back to the same
             * resource as type 1.
             */
            public static int getServerTypeName(int type) {
                int result;
                switch (type) {
                    case 1: result = AppResources.Strings.gmail; break;
                    case 2: result = AppResources.Strings.aol; break;
                    case 3: result = AppResources.Strings.aim; break;
                    case 4: result = AppResources.Strings.yahoo; break;
                    case 5: result = AppResources.Strings.hotmail; break;
                    case 7: result = AppResources.Strings.other; break;
                    case 8: result = AppResources.Strings.office_365; break;
                    case 0: result = AppResources.Strings.exchange; break;
                    case 6: result = AppResources.Strings.icloud; break;
                    default:
                        result = AppResources.Strings.gmail;
                }
                return result;
            }
        }
    }

    public static class LongListParser {
        /**
         * Splits on commas and parses each piece with Long.parseLong, which does not trim, so "1,
         * 2" throws NumberFormatException on the second piece. For example, "4,15,9" gives [4, 15,
         * 9]. split drops trailing empty pieces, so "1,2," gives [1, 2], but an empty string
         * yields one empty piece and throws; null throws NullPointerException.
         */
        public static long[] parseLongList(String list) {
            String strList[] = list.split(",");
            long[] returnList = new long[strList.length];
            int index = 0;
            for (String value : strList) {
                returnList[index++] = Long.parseLong(value);
            }
            return returnList;
        }
    }

    public static class Schedule {
        public static class WeekdayFlags {
            /**
             * Each day owns one bit, bit 0 for Monday through bit 6 for Sunday, so ALL_DAYS is
             * 1+2+4+8+16+32+64 = 127.
             */
            public static int MONDAY = 1;
            public static int TUESDAY = 1<<1;
            public static int WEDNESDAY = 1<<2;
            public static int THURSDAY = 1<<3;
            public static int FRIDAY = 1<<4;
            public static int SATURDAY = 1<<5;
            public static int SUNDAY = 1<<6;

            public static int ALL_DAYS = MONDAY + TUESDAY + WEDNESDAY + THURSDAY + FRIDAY + SATURDAY + SUNDAY;

            /**
             * Only a value exactly equal to ALL_DAYS gives the every-day string. Otherwise each
             * set day's short name is appended in Monday-to-Sunday order, with a space only before
             * the second and later names. For example, 21 = 1+4+16 gives the Monday, Wednesday and
             * Friday names separated by spaces, and 0 gives an empty string. Bits above 64 are
             * ignored when listing but still prevent the ALL_DAYS match, so 255 lists all seven
             * names instead of the every-day string.
             */
            public static String describeDays(Context cxt, int dayFlags) {
                StringBuilder days = new StringBuilder();
                if (dayFlags == WeekdayFlags.ALL_DAYS) {
                    days.append(cxt.getString(AppResources.Strings.every_day));
                } else {
                    if ((dayFlags & MONDAY) == MONDAY) {
                        days.append(cxt.getString(AppResources.Strings.mon));
                    }
                    if ((dayFlags & TUESDAY) == TUESDAY) {
                        if (days.length() > 0) {
                            days.append(" ");
                        }
                        days.append(cxt.getString(AppResources.Strings.tue));
                    }
                    if ((dayFlags & WEDNESDAY) == WEDNESDAY) {
                        if (days.length() > 0) {
                            days.append(" ");
                        }
                        days.append(cxt.getString(AppResources.Strings.wed));
                    }
                    if ((dayFlags & THURSDAY) == THURSDAY) {
                        if (days.length() > 0) {
                            days.append(" ");
                        }
                        days.append(cxt.getString(AppResources.Strings.thu));
                    }
                    if ((dayFlags & FRIDAY) == FRIDAY) {
                        if (days.length() > 0) {
                            days.append(" ");
                        }
                        days.append(cxt.getString(AppResources.Strings.fri));
                    }
                    if ((dayFlags & SATURDAY) == SATURDAY) {
                        if (days.length() > 0) {
                            days.append(" ");
                        }
                        days.append(cxt.getString(AppResources.Strings.sat));
                    }
                    if ((dayFlags & SUNDAY) == SUNDAY) {
                        if (days.length() > 0) {
                            days.append(" ");
                        }
                        days.append(cxt.getString(AppResources.Strings.sun));
                    }
                }
                return days.toString();
            }
        }
    }
}
