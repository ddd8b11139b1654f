/*
 * Copies the provider's account and alert tables to a JSON file and back again. Export starts from
 * the parent rows: readRows turns every matching row into a JSONObject that keeps the column
 * types, and readRowsOf collects the child rows whose key column holds one of the parents' values.
 * Import inserts parent tables before child tables through insertRows, which drops each row's _id
 * and rewrites foreign keys through the refs map. Every new row's URI is recorded, so a failure
 * part way can delete them all again.
 */
package com.pelnozo.floatmaillib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Export and import of account and alert data. The file is one JSON object that holds, per table,
 * an array of rows with every column as the provider stores it (credentials stay encrypted).
 */
public class DataTransfer {
    private static final String TAG = DataTransfer.class.getName();

    /**
     * Writes export.ent at the root of external storage, the file TransferFragment shares. The mask
     * selects the data: 2 = the visible accounts with their folder and ews rows, 4 = the profiles
     * with their alerts, the alerts' triggers and schedules, the vibrate rows the alerts name and
     * the active profile id.
     */
    public static void exportData(Context context, int what) {
        ContentResolver cr = context.getContentResolver();
        Writer writer = null;
        try {
            JSONObject data = new JSONObject();
            // The bits are tested independently, so what = 6 writes both sections. With what = 0
            // the file holds just "{}", and importData rejects such a file because it has neither
            // an account nor a profile key.
            if ((what & 2) == 2) {
                // hidden accounts are new ones the editor has not saved yet
                JSONArray accounts = readRows(cr, MailProviderContract.accountUri, "hidden=0", null);
                data.put("account", accounts);
                // Folder rows are found by their account_id. Ews rows are found by their own _id,
                // which equals their account's _id, so both follow only the exported, non-hidden
                // accounts.
                data.put("folder", readRowsOf(cr, MailProviderContract.folderUri, "account_id", accounts, "_id"));
                data.put("ews", readRowsOf(cr, MailProviderContract.ewsUri, "_id", accounts, "_id"));
            }
            if ((what & 4) == 4) {
                JSONArray profiles = readRows(cr, MailProviderContract.profileUri, null, null);
                // Only alerts of exported profiles are read, and triggers and schedules are then
                // read only for those alerts.
                JSONArray alerts = readRowsOf(cr, MailProviderContract.alertUri, "profile_id", profiles, "_id");
                data.put("profile", profiles);
                data.put("alert", alerts);
                data.put("trigger", readRowsOf(cr, MailProviderContract.triggerUri, "alert_id", alerts, "_id"));
                data.put("schedule", readRowsOf(cr, MailProviderContract.scheduleUri, "alert_id", alerts, "_id"));
                // The lookup runs the other way here: the alerts' vibrateId values select vibrate
                // rows by _id, and alerts with a null vibrateId are skipped in readRowsOf.
                data.put("vibrate", readRowsOf(cr, MailProviderContract.vibrateUri, "_id", alerts, "vibrateId"));
                // When the preference was never set, 0 is written. On import, 0 maps to a profile
                // only if an exported profile had _id 0.
                data.put("active_profile_id", PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("active_profile_id", 0));
            }
            // FileOutputStream without append truncates, so each export replaces the previous
            // export.ent.
            writer = new OutputStreamWriter(new FileOutputStream(new File(
                    Environment.getExternalStorageDirectory().getPath() + "/" + "export.ent")), "UTF-8");
            // toString(1) indents each nesting level by one space.
            writer.write(data.toString(1));
        } catch (Exception e) {
            Logger.error(TAG, "export failed: " + e);
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Inserts the rows of an export file as new rows, with every id a row refers to replaced by
     * the id its row got here, makes the file's active profile the active one and announces the
     * account change. Returns false, with every row inserted so far removed again, when the file
     * is missing, is not an export file or a row cannot be inserted.
     */
    public static boolean importData(Context context, String filePath) {
        ContentResolver cr = context.getContentResolver();
        List<Uri> inserted = new ArrayList<Uri>();
        try {
            // A missing file makes readFile throw, and text that is not JSON makes the constructor
            // throw. Both reach the catch while inserted is still empty, so there is nothing to
            // roll back.
            JSONObject data = new JSONObject(readFile(filePath));
            // One of the two keys is enough. A missing table comes back from optJSONArray as null,
            // and insertRows treats null as zero rows, so a profile-only file imports only profile
            // data.
            if (!data.has("account") && !data.has("profile")) {
                Logger.error(TAG, "import: no transfer data in " + filePath);
                return false;
            }

            // Maps a column name to that table's old-id-to-new-id map. insertRows checks every
            // column of every row against it, so what refs holds at each stage decides which
            // columns get rewritten.
            Map<String, Map<String, String>> refs = new HashMap<String, Map<String, String>>();
            JSONArray accounts = data.optJSONArray("account");
            // Accounts go in while refs is empty, so their primaryFolderId is copied with its old
            // value. The loop below corrects it once the folders have new ids.
            Map<String, String> accountIds = insertRows(cr, MailProviderContract.accountUri, accounts, refs, inserted);
            refs.put("account_id", accountIds);
            Map<String, String> folderIds = insertRows(cr, MailProviderContract.folderUri,
                    data.optJSONArray("folder"), refs, inserted);
            // Example: account 3 with primaryFolderId 7 is inserted as 20, and folder 7 as 12, so
            // row 20 is updated to primaryFolderId 12. If folder 7 was not in the file, the old
            // value stays.
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                String folderId = folderIds.get(account.optString("primaryFolderId"));
                if (folderId != null) {
                    ContentValues values = new ContentValues();
                    values.put("primaryFolderId", Long.parseLong(folderId));
                    cr.update(MailProviderContract.accountUri, values, "_id=?",
                            new String[] { accountIds.get(account.optString("_id")) });
                }
            }
            // Clearing refs stops account_id from being rewritten in later tables.
            refs.clear();
            // an ews row is keyed by its account's id
            refs.put("_id", accountIds);
            // Because "_id" is in refs, insertRows keeps the _id column and replaces it with the
            // new account id instead of dropping it. An ews row whose account is not in the file
            // loses its _id and gets a fresh one.
            insertRows(cr, MailProviderContract.ewsUri, data.optJSONArray("ews"), refs, inserted);

            // This clear removes the _id mapping, so profiles and alerts get fresh ids instead of
            // having an old id that equals some account's id replaced by that account's new id.
            refs.clear();
            // Vibrations are resolved before profiles and alerts so that each alert's vibrateId
            // can be rewritten to the local row.
            refs.put("vibrateId", findOrInsertVibrations(cr, data.optJSONArray("vibrate"), inserted));
            Map<String, String> profileIds = insertRows(cr, MailProviderContract.profileUri,
                    data.optJSONArray("profile"), refs, inserted);
            refs.put("profile_id", profileIds);
            // Alerts get both profile_id and vibrateId rewritten. Their own map then applies to
            // the alert_id column of triggers and schedules.
            refs.put("alert_id", insertRows(cr, MailProviderContract.alertUri, data.optJSONArray("alert"), refs, inserted));
            insertRows(cr, MailProviderContract.triggerUri, data.optJSONArray("trigger"), refs, inserted);
            insertRows(cr, MailProviderContract.scheduleUri, data.optJSONArray("schedule"), refs, inserted);

            // optString turns a number such as 5 into "5", matching the map keys, which also come
            // from optString. A missing key gives "", which maps to nothing, so the preference
            // stays unchanged.
            String activeProfileId = profileIds.get(data.optString("active_profile_id"));
            if (activeProfileId != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt("active_profile_id", Integer.parseInt(activeProfileId)).commit();
            }
        } catch (Exception e) {
            Logger.error(TAG, "import failed: " + e);
            for (Uri uri : inserted) {
                cr.delete(Uri.parse("content://" + uri.getAuthority() + "/" + uri.getPathSegments().get(0)),
                        "_id=?", new String[] { uri.getLastPathSegment() });
            }
            return false;
        }

        // Reached only after every insert and the preference commit have succeeded.
        Intent settingChangeIntent = new Intent();
        settingChangeIntent.setAction(AppConfig.actionAccountChange);
        context.sendBroadcast(settingChangeIntent);
        return true;
    }

    /**
     * Reads the whole file as UTF-8 in 4096-char chunks. The reader is closed even when reading
     * throws.
     */
    private static String readFile(String filePath) throws Exception {
        Reader reader = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * With a null projection every column comes back. Integers are stored as long and floats as
     * double, so a JSON round trip keeps them numeric. Any other type is stored through getString.
     */
    private static JSONArray readRows(ContentResolver cr, Uri uri, String where, String[] whereArgs)
            throws Exception {
        JSONArray rows = new JSONArray();
        Cursor c = null;
        try {
            c = cr.query(uri, null, where, whereArgs, null);
            // A null cursor gives an empty array instead of an error.
            while (c != null && c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: row.put(c.getColumnName(i), JSONObject.NULL); break;
                        case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
                        default: row.put(c.getColumnName(i), c.getString(i));
                    }
                }
                rows.put(row);
            }
        } finally {
            if (c != null) c.close();
        }
        return rows;
    }

    /**
     * Reads the rows whose column holds one of the values of parentColumn in parents, each value
     * once (two alerts naming the same vibration give one vibrate row).
     */
    private static JSONArray readRowsOf(ContentResolver cr, Uri uri, String column, JSONArray parents,
            String parentColumn) throws Exception {
        // The LinkedHashSet removes duplicate values and keeps their first-seen order, with one
        // query per distinct value. For example, alerts with vibrateId 2, 2 and 5 give two
        // queries. The values are compared as strings.
        Set<String> values = new LinkedHashSet<String>();
        for (int i = 0; i < parents.length(); i++) {
            if (!parents.getJSONObject(i).isNull(parentColumn)) {
                values.add(parents.getJSONObject(i).getString(parentColumn));
            }
        }
        JSONArray rows = new JSONArray();
        for (String value : values) {
            JSONArray found = readRows(cr, uri, column + "=?", new String[] { value });
            for (int i = 0; i < found.length(); i++) {
                rows.put(found.get(i));
            }
        }
        return rows;
    }

    /**
     * Inserts each row without its _id; a column named in refs whose old id is mapped gets the new
     * id. Returns old id to new id. A failed insert throws.
     */
    private static Map<String, String> insertRows(ContentResolver cr, Uri uri, JSONArray rows,
            Map<String, Map<String, String>> refs, List<Uri> inserted) throws Exception {
        Map<String, String> ids = new HashMap<String, String>();
        // A null array, meaning a table absent from the file, inserts nothing and returns an empty
        // map.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = row.get(key);
                Map<String, String> ref = refs.get(key);
                // Map keys are strings, so a Long 7 is looked up as "7". The new id keeps the old
                // value's kind: it stays a String if the value was one, and otherwise becomes a
                // Long.
                if (ref != null && ref.containsKey(String.valueOf(value))) {
                    String newId = ref.get(String.valueOf(value));
                    value = value instanceof String ? newId : Long.valueOf(newId);
                } else if ("_id".equals(key)) {
                    continue;
                }
                if (value == JSONObject.NULL) {
                    values.putNull(key);
                } else if (value instanceof Integer || value instanceof Long) {
                    values.put(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(key, ((Number) value).doubleValue());
                } else {
                    values.put(key, value.toString());
                }
            }
            // A null URI becomes an exception so that importData rolls back. The URI is recorded
            // before the id map is updated.
            Uri rowUri = cr.insert(uri, values);
            if (rowUri == null) {
                throw new IllegalStateException("insert failed: " + uri + " " + values);
            }
            inserted.add(rowUri);
            // A row without _id is keyed under "". Two rows with the same old _id leave only the
            // later new id in the map.
            ids.put(row.optString("_id"), rowUri.getLastPathSegment());
        }
        return ids;
    }

    /**
     * The stock vibrations exist on every device: a vibrate row with the same name and pattern as
     * one here is used instead of a copy.
     */
    private static Map<String, String> findOrInsertVibrations(ContentResolver cr, JSONArray rows,
            List<Uri> inserted) throws Exception {
        // A local row with the same name and pattern maps the file's vibration id to that row's
        // id. Only unmatched rows are inserted, and only those go into inserted for rollback.
        Map<String, String> ids = new HashMap<String, String>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Cursor c = null;
            try {
                c = cr.query(MailProviderContract.vibrateUri, new String[] { "_id" }, "name=? AND pattern=?",
                        new String[] { row.optString("name"), row.optString("pattern") }, null);
                if (c != null && c.moveToFirst()) {
                    ids.put(row.optString("_id"), c.getString(0));
                    // The continue passes through the finally, so the cursor is closed before the
                    // next row.
                    continue;
                }
            } finally {
                if (c != null) c.close();
            }
            JSONArray single = new JSONArray();
            single.put(row);
            // Empty refs means no column is rewritten and the _id is dropped, so the copy gets a
            // new id.
            ids.putAll(insertRows(cr, MailProviderContract.vibrateUri, single,
                    new HashMap<String, Map<String, String>>(), inserted));
        }
        return ids;
    }
}
