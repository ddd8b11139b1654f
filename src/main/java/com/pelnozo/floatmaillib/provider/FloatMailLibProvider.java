/*
 * Stores mail-alert settings and state in one SQLite database and exposes it as an Android
 * ContentProvider with a single-segment path per table. Every query, insert, update and delete
 * runs the same UriMatcher lookup to pick a table name, then calls the matching SQLiteDatabase
 * method through the inner DatabaseHelper. DatabaseHelper builds the schema, seeds the popup and
 * vibrate tables with default rows, and steps old database versions forward. Deletes and updates
 * notify content observers at once. Inserts pass through scheduleNotify, which delays the
 * notification by 500 ms on a Handler and drops repeat requests for a URI that is already waiting.
 */
package com.pelnozo.floatmaillib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.log.Logger;

import java.util.Hashtable;

/**
 * The provider is also its own Handler.Callback, so the delayed insert notifications queued by
 * scheduleNotify come back into handleMessage on this object.
 */
public class FloatMailLibProvider  extends ContentProvider implements Handler.Callback{
	/**
	 * Log tag for every Log and Logger call in the provider and in DatabaseHelper, which reads it
	 * from the enclosing instance.
	 */
	private String tag = "VerietasContentProvider";
	
	
	/**
	 * Set in onCreate. Every CRUD method reaches it before touching the database, so none of them
	 * can run before onCreate has been called.
	 */
	private DatabaseHelper dbHelper;
	
	/**
	 * Static and shared by all instances, yet rebuilt by each constructor call, so the most
	 * recently constructed provider decides which authority the paths match.
	 */
	private static UriMatcher uriMatcher;
	
	/**
	 * Created in a field initializer, so the Handler takes the Looper of the thread that
	 * constructs the provider, and delayed messages are delivered on that thread.
	 */
	private final Handler handler = new Handler(this);
	/**
	 * Raw table keyed by uri.toString() with the Uri as the value. A key is present from the time
	 * scheduleNotify queues a message until notifyUriChanged sends the notification, so it doubles
	 * as the "already pending" flag.
	 */
	private Hashtable pendingUris = new Hashtable();
	
	 /**
	  * Order matters here: initUriMatcher registers every path under whatever
	  * AppConfig.providerName holds when it runs, so the AppConfig and MailProviderContract setup
	  * calls come first.
	  */
	 public FloatMailLibProvider() {
		AppConfig.detectAppType(null);
		MailProviderContract.initUris();
		
		initUriMatcher();
	}

	// UriMatcher codes, one per table
	private static final int BATTERY_ALERT_TABLE_ID = 1;
	private static final int ACCOUNT_TABLE_ID = 2;
	private static final int FOLDER_TABLE_ID = 3;
	private static final int HISTORY_TABLE_ID = 4;
	private static final int PROFILE_TABLE_ID = 5;
	private static final int ALERT_TABLE_ID = 6;
	private static final int TRIGGER_TABLE_ID = 7;
	private static final int SCHEDULE_TABLE_ID = 8;
	private static final int MESSAGE_TABLE_ID = 9;
	/**
	 * The codes only need to be distinct from each other and from UriMatcher.NO_MATCH; this one is
	 * 15 even though it sits between 9 and 10, so the numeric order means nothing.
	 */
	private static final int NOTIFICATION_TABLE_ID = 15;
	private static final int EWS_TABLE_ID = 10;
	private static final int DATA_TABLE_ID = 11;
	private static final int POPUP_TABLE_ID = 12;
	private static final int VIBRATE_TABLE_ID = 13;
	private static final int AUTO_RESPOND_TABLE_ID = 14;
	
	/**
	 * Each path is an exact single segment with no wildcard. A URI such as ".../account/5"
	 * therefore matches nothing: query returns an empty cursor, delete returns -1, insert returns
	 * null and update returns 0.
	 */
	public void initUriMatcher() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(AppConfig.providerName, "batteryAlert",
				BATTERY_ALERT_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "account", ACCOUNT_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "folder", FOLDER_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "history",
				HISTORY_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "profile",
				PROFILE_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "alert",
				ALERT_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "trigger", TRIGGER_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "schedule", SCHEDULE_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "message", MESSAGE_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "notification", NOTIFICATION_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "ews", EWS_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "data", DATA_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "popup", POPUP_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "vibrate", VIBRATE_TABLE_ID);
		uriMatcher.addURI(AppConfig.providerName, "autoRespond", AUTO_RESPOND_TABLE_ID);
	}

	/**
	 * Coalesces notifications per URI string. The first call for a URI queues a message that fires
	 * 500 ms later. Further calls before it fires are ignored because the key is already in
	 * pendingUris. Because insert passes row-specific URIs, coalescing only happens when the same
	 * row URI is scheduled twice within the window.
	 */
	private synchronized void scheduleNotify(Uri uri) {
		if (!pendingUris.containsKey(uri.toString())) {
			Message message = new Message();
			message.what = 0;
			Bundle bundle = new Bundle();
			String uriKey = uri.toString();
			bundle.putString("uri", uriKey);
			message.setData(bundle);
			// The Bundle carries only the string key; handleMessage looks the Uri object up again
			// in pendingUris rather than reading it from the message.
			handler.sendMessageDelayed(message, 500);
			// The entry is stored after the message is queued, but both steps run inside this
			// synchronized method. notifyUriChanged, which removes the entry, is synchronized on
			// the same object, so it cannot remove the entry before it is stored.
			pendingUris.put(uriKey, uri);
		}
	}

	/**
	 * Sends the change through the application context's ContentResolver with no observer to skip,
	 * then clears the pending flag so the next scheduleNotify for this URI queues a fresh message.
	 */
	private synchronized void notifyUriChanged(Uri uri) {
		Context context = getContext();
		context.getApplicationContext().getContentResolver()
				.notifyChange(uri, null);
		// Removal comes after notifyChange. A scheduleNotify arriving during the notification
		// blocks on the lock and then finds the key gone, so it schedules a new delayed message.
		pendingUris.remove(uri.toString());
	}

	/**
	 * Runs on the Handler's thread once each 500 ms delay expires; the message's "what" code is
	 * never checked, so every message is treated as a pending notification.
	 */
	@Override
	public boolean handleMessage(Message message) {
		if (message != null) {
			Bundle b = message.getData();
			String uriKey = b.getString("uri");
			Uri uri = (Uri) pendingUris.get(uriKey);
			notifyUriChanged(uri);
		}
		// Returning true tells the Handler the message was consumed, so no further handling of it
		// takes place.
		return true;
	}
	
	/**
	 * Only builds the helper; SQLiteOpenHelper creates or upgrades the database file on the first
	 * getWritableDatabase call, which happens inside the CRUD methods.
	 */
	@Override
	public boolean onCreate() {
		Log.d(tag, "Provider Package = " + getContext().getPackageName());
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Maps the URI to a table and passes selection and args straight to SQLiteDatabase.delete. A
	 * null selection deletes every row in that table. Each matched case notifies observers on the
	 * incoming URI immediately, even when no rows were removed. An unmatched URI returns -1
	 * without touching the database.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int countRows = 0;

		switch (uriMatcher.match(uri)) {
		case BATTERY_ALERT_TABLE_ID:
			// Every case repeats this pattern, differing only in the table name, and each call to
			// getWritableDatabase returns the helper's cached connection once it is open.
			countRows = dbHelper.getWritableDatabase().delete("batteryAlert",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case ACCOUNT_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("account",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
			
		case FOLDER_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("folder",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case HISTORY_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("history",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
			
		case PROFILE_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("profile",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case ALERT_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("alert",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case TRIGGER_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("trigger",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case SCHEDULE_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("schedule",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case MESSAGE_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("message",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case EWS_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("ews",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case DATA_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("data",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case POPUP_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("popup",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case AUTO_RESPOND_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("autoRespond",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case VIBRATE_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("vibrate",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case NOTIFICATION_TABLE_ID:
			countRows = dbHelper.getWritableDatabase().delete("notification",
					selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		// The log shows the match code, which is always UriMatcher.NO_MATCH here, so the offending
		// URI itself is not recorded.
		default:
			Log.i(tag, "Error: " + uriMatcher.match(uri));
			countRows = -1;
		} // end switch
		return countRows;
	}

	/**
	 * Returns one fixed MIME string for every URI, whether or not it matches a table.
	 */
	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/enotifydetails";
	}

	/**
	 * Inserts into the matched table and returns a URI made of the contract's base URI for that
	 * table with the new row id appended. For example, a new account row with id 5 yields
	 * accountUri with "/5" added. The notification for that row URI is deferred through
	 * scheduleNotify rather than sent at once.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri result = null;
		// The database is opened before the switch, so even an unmatched URI creates or upgrades
		// the database file.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowID;

		switch (uriMatcher.match(uri)) {
		case BATTERY_ALERT_TABLE_ID:
			rowID = db.insert("batteryAlert", null, initialValues);
			// SQLiteDatabase.insert returns -1 on failure. With this test a failed insert leaves
			// result null and sends no notification, and only the incoming URI is logged.
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.batteryAlertUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case ACCOUNT_TABLE_ID:
			rowID = db.insert("account", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.accountUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case FOLDER_TABLE_ID:
			rowID = db.insert("folder", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.folderUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case HISTORY_TABLE_ID:
			rowID = db.insert("history", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.historyUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case PROFILE_TABLE_ID:
			rowID = db.insert("profile", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.profileUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case ALERT_TABLE_ID:
			rowID = db.insert("alert", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.alertUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case TRIGGER_TABLE_ID:
			rowID = db.insert("trigger", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.triggerUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case SCHEDULE_TABLE_ID:
			rowID = db.insert("schedule", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.scheduleUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		// The message table's _id is a TEXT primary key, so the value SQLite returns here is the
		// internal rowid, not the _id text. The returned URI therefore ends in that rowid.
		case MESSAGE_TABLE_ID:
			rowID = db.insert("message", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.messageUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case EWS_TABLE_ID:
			rowID = db.insert("ews", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.ewsUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case DATA_TABLE_ID:
			rowID = db.insert("data", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.dataUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case POPUP_TABLE_ID:
			rowID = db.insert("popup", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.popupUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case AUTO_RESPOND_TABLE_ID:
			rowID = db.insert("autoRespond", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.autoRespondUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case VIBRATE_TABLE_ID:
			rowID = db.insert("vibrate", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.vibrateUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		case NOTIFICATION_TABLE_ID:
			rowID = db.insert("notification", null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(MailProviderContract.notificationUri, rowID);
				scheduleNotify(result);
			} else
				Log.i(tag, "insert failed: " + uri);
			break;
		}
		// Null for both a failed insert and a URI that matched no case; the unmatched case falls
		// through the switch without any log line.
		return result;
	}

	/**
	 * Only the table is chosen per URI; projection, selection, selectionArgs and sortOrder go to
	 * SQLiteQueryBuilder unchanged, with no grouping or having clause. An unmatched URI returns an
	 * empty MatrixCursor with a lone "_id" column instead of null, so callers never receive a null
	 * cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor mCursor;

		switch (uriMatcher.match(uri)) {
		case BATTERY_ALERT_TABLE_ID:
			qb.setTables("batteryAlert");
			break;
		case ALERT_TABLE_ID:
			qb.setTables("alert");
			break;
		case ACCOUNT_TABLE_ID:
			qb.setTables("account");
			break;
		case FOLDER_TABLE_ID:
			qb.setTables("folder");
			break;
		case HISTORY_TABLE_ID:
			qb.setTables("history");
			break;
		case PROFILE_TABLE_ID:
			qb.setTables("profile");
			break;
		case TRIGGER_TABLE_ID:
			qb.setTables("trigger");
			break;
		case SCHEDULE_TABLE_ID:
			qb.setTables("schedule");
			break;
		case MESSAGE_TABLE_ID:
			qb.setTables("message");
			break;
		case NOTIFICATION_TABLE_ID:
			qb.setTables("notification");
			break;
		case EWS_TABLE_ID:
			qb.setTables("ews");
			break;
		case DATA_TABLE_ID:
			qb.setTables("data");
			break;
		case POPUP_TABLE_ID:
			qb.setTables("popup");
			break;
		case AUTO_RESPOND_TABLE_ID:
			qb.setTables("autoRespond");
			break;
		case VIBRATE_TABLE_ID:
			qb.setTables("vibrate");
			break;
		// Returns early, so no notification URI is set on this cursor and it never refreshes.
		default:
			Logger.warn(tag, "Error: " 
					+ "No Such Table exists notify support " + uriMatcher.match(uri));
			mCursor = new MatrixCursor(new String[] { "_id" });
			return mCursor;
		}

		// A writable handle is used even for reads, so a query can also trigger database creation
		// or upgrade.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		mCursor = qb
				.query(db, projection, selection, selectionArgs, null, null,
						sortOrder);

		// Keeps the never-null contract for callers by substituting the same empty one-column
		// cursor used for unknown tables.
		if (mCursor == null) {
			mCursor = new MatrixCursor(new String[] { "_id" });
		}
		// Registers the incoming table URI, so this cursor refreshes on the immediate
		// notifications from delete and update on that same URI. Insert notifications go to row
		// URIs built from the contract's base URIs instead.
		mCursor.setNotificationUri(getContext().getApplicationContext()
				.getContentResolver(), uri);
		return mCursor;
	}

	/**
	 * Applies values to the rows matching where and whereArgs in the matched table and logs
	 * whether any row changed. The count stays 0 for an unmatched URI. Unlike delete, observers
	 * are notified only when at least one row changed, and only once, after the switch.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case BATTERY_ALERT_TABLE_ID:
			count = db.update("batteryAlert", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;

		case ACCOUNT_TABLE_ID:
			count = db.update("account", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		
		case FOLDER_TABLE_ID:
			count = db.update("folder", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case HISTORY_TABLE_ID:
			count = db.update("history", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case PROFILE_TABLE_ID:
			count = db.update("profile", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case ALERT_TABLE_ID:
			count = db.update("alert", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case TRIGGER_TABLE_ID:
			count = db.update("trigger", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case EWS_TABLE_ID:
			count = db.update("ews", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case SCHEDULE_TABLE_ID:
			count = db.update("schedule", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case DATA_TABLE_ID:
			count = db.update("data", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case POPUP_TABLE_ID:
			count = db.update("popup", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case MESSAGE_TABLE_ID:
			count = db.update("message", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case AUTO_RESPOND_TABLE_ID:
			count = db.update("autoRespond", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case VIBRATE_TABLE_ID:
			count = db.update("vibrate", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		case NOTIFICATION_TABLE_ID:
			count = db.update("notification", values, where, whereArgs);
			if (count > 0)
				Log.i(tag, "DB Updated:" + values.toString());
			else
				Log.i(tag, "DB failed");
			break;
		} // end switch
		// Notifies the incoming URI itself, the same one query registers on its cursors.
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Inner, non-static class, so it reads the provider's tag. Holds one CREATE TABLE string per
	 * table. Version 18 passed to SQLiteOpenHelper decides whether onCreate or onUpgrade runs when
	 * the file is first opened.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * The sound, vibrate and display-target column groups here are repeated with the same
		 * names and defaults in the alert and data tables. A column added to one group would have
		 * to be added to each table that reads it. Note that alert and data spell the last column
		 * showMetawatch, whereas this table uses showMetaWatch.
		 */
		private String createBatteryAlertSql =
				"CREATE TABLE batteryAlert ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				
				// Sound
				+ "overrideSilent INTEGER DEFAULT 0, "
				+ "overrideVolume INTEGER DEFAULT 0, "
				
				// Sound with Text
				+ "soundFile TEXT, "
				+ "soundType INTEGER DEFAULT 0, "
				+ "displayName TEXT, "
				
				// Vibrate 
				+ "vibrateId TEXT DEFAULT '1', "
				+ "vibrateOnSound INTEGER DEFAULT 1, "
				
				// Battery Related
				+ "triggerLevel INTETER DEFAULT 0, "
				+ "active INTETER DEFAULT 0, "
				
				// Wear Support
				+ "overrideNotifications INTEGER DEFAULT 0, "
				
				// Popups
				+ "showPopup INTEGER DEFAULT 0, "

				// System Tray
				+ "showSystemTray INTEGER DEFAULT 0, "

				// Pebble
				+ "showPebble INTEGER DEFAULT 0, "

				// Sony
				+ "showSony INTEGER DEFAULT 0, "

				// Live View
				+ "showLiveView INTEGER DEFAULT 0, "

				// MetaWatch
				+ "showMetaWatch INTEGER DEFAULT 0"
				+ 
				");";

		/**
		 * primaryFolderId defaults to 1 and wakelock to -1. Every other integer flag and counter
		 * defaults to 0, except use_tls and shownDisconnects, which default to 1.
		 */
		private String createAccountSql =
				"CREATE TABLE account ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER DEFAULT 0, "
				+ "serverType INTEGER DEFAULT 0, "
				+ "description TEXT, "
				+ "domain TEXT, "
				+ "userName TEXT, "
				+ "password TEXT, "
				+ "checkInterval INTEGER DEFAULT 0, "
				+ "serviceUrl TEXT, "
				+ "clientPackageName TEXT, "
				+ "primaryFolderId INTEGER DEFAULT 1, "
				+ "primaryFolderName TEXT, "
				+ "host TEXT, "
				+ "smtp_host TEXT, "
				+ "smtp_port INTEGER, "
				+ "use_tls INTEGER DEFAULT 1, "
				+ "accept_all_certs INTEGER DEFAULT 0, "
				+ "accept_all_certs_warnings INTEGER DEFAULT 0, "
				+ "hidden INTEGER DEFAULT 0, "
				+ "lastScanTime INTEGER DEFAULT 0, "
				+ "disconnects INTEGER DEFAULT 0, "
				+ "shownDisconnects INTEGER DEFAULT 1, "
				+ "wakelock INTEGER DEFAULT -1, "
				+ "emailAddress TEXT"
				
				+ 
				");";

		/**
		 * account_id links a folder to an account row by value only; no foreign key is declared,
		 * so deleting an account leaves its folders in place.
		 */
		private String createFolderSql =
				"CREATE TABLE folder ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "account_id INTETER DEFAULT 0, "
				+ "name TEXT, "
				+ "scanned INTEGER DEFAULT 0, "
				+ "msg_id TEXT, "
				+ "scan_state INTEGER DEFAULT 0, "
				+ "msg_count INTEGER DEFAULT 0"
				+ ");";

		private String createHistorySql =
				"CREATE TABLE history ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER DEFAULT 0, "
				+ "profile TEXT, "
				+ "date INTEGER DEFAULT 0, "
				+ "sender TEXT, "
				+ "subject TEXT, "
				+ "overrode_silent INTEGER DEFAULT 0"
				+ ");";

		private String createProfileSql =
				"CREATE TABLE profile ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, "
				+ "active INTEGER DEFAULT 0, "
				+ "count INTEGER DEFAULT 0"
				+ ");";

		/**
		 * The widest table. It combines sound, vibrate, text-to-speech, display-target and
		 * auto-response settings. trigger and schedule rows point back to it through alert_id, and
		 * trigger_count and schedule_count are plain columns the database never updates on its
		 * own.
		 */
		private String createAlertSql =
				"CREATE TABLE alert ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "profile_id INTEGER DEFAULT 0, "
				+ "showLocalNotice INTEGER DEFAULT 0, "
				+ "overrideSilent INTEGER DEFAULT 0, "
				+ "overrideVolume INTEGER DEFAULT 0, "
				+ "name TEXT, "
				+ "repeat INTEGER DEFAULT 0, "
				+ "repeatCount INTEGER DEFAULT 0, "
				+ "repeatInterval INTEGER DEFAULT 0, "
				+ "fireOrder INTEGER DEFAULT 0, "
				
				+ "soundFile TEXT, "
				+ "soundType INTEGER DEFAULT 0, "
				+ "displayName TEXT, "
				+ "vibrateId TEXT DEFAULT '1', "
				+ "vibrateOnSound INTEGER DEFAULT 1, "
				
				+ "type INTEGER DEFAULT 1, "
				+ "trigger_count INTEGER DEFAULT 0, "
				+ "schedule_count INTEGER DEFAULT 0, "
				
				+ "ttsReadSubject INTEGER DEFAULT 1, "
				+ "ttsPreSender TEXT, "
				+ "ttsPreSubjecct TEXT, "
				+ "ttsAfter TEXT, "
				
				+ "messageType INTEGER DEFAULT 0, "
				
				// Wear Support
				+ "overrideNotifications INTEGER DEFAULT 0, "
				
				// Popups
				+ "showPopup INTEGER DEFAULT 0, "

				// System Tray
				+ "showSystemTray INTEGER DEFAULT 0, "

				// Pebble
				+ "showPebble INTEGER DEFAULT 0, "

				// Sony
				+ "showSony INTEGER DEFAULT 0, "

				// Live View
				+ "showLiveView INTEGER DEFAULT 0, "

				// MetaWatch
				+ "showMetawatch INTEGER DEFAULT 0, "
				
				+ "trigger_mode INTEGER DEFAULT 0, "
				
				// Auto response
				+ "auto_respond INTEGER DEFAULT 0, "
				+ "auto_response TEXT"
				
				+ ");";

		/**
		 * Rows belong to an alert through alert_id. fireOrder, which also appears in alert and
		 * schedule, is stored as given; no ordering is enforced by the schema.
		 */
		private String createTriggerSql =
				"CREATE TABLE trigger ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "alert_id INTEGER, "
				+ "triggerType INTEGER DEFAULT 0, "
				+ "triggerValue TEXT, "
				+ "fireOrder INTEGER DEFAULT 0"
				+ ");";

		/**
		 * The default for days is spliced into the SQL text from the contract's ALL_DAYS value
		 * when the helper is constructed, so a new schedule row covers every day unless days is
		 * given.
		 */
		private String createScheduleSql =
				"CREATE TABLE schedule ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "alert_id INTEGER, "
				+ "startHour INTEGER DEFAULT 0, "
				+ "startMin INTEGER DEFAULT 0, "
				+ "endHour INTEGER DEFAULT 0, "
				+ "endMin INTEGER DEFAULT 0, "
				+ "days INTEGER DEFAULT "+ MailProviderContract.Schedule.WeekdayFlags.ALL_DAYS + ", "
				+ "fireOrder INTEGER DEFAULT 0"
				+ ");";

		/**
		 * _id is TEXT and not AUTOINCREMENT, so callers must supply their own unique _id;
		 * inserting a duplicate fails the primary key and insert then returns null.
		 */
		private String createMessageSql = 
				"CREATE TABLE message ("
				+ "_id TEXT primary key, "
				+ "account_id TEXT, "
				+ "msg_key TEXT"
				+ ");";
		
		/**
		 * The cmd1 to cmd4, type, msgId and folder columns are the same ones, with the same
		 * defaults, that the version 17 upgrade step adds with ALTER TABLE.
		 */
		private String createNotificationSql =
				"CREATE TABLE notification ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "account_id INTEGER, "
				+ "cmd1 INTEGER DEFAULT 0, "
				+ "cmd2 INTEGER DEFAULT 0, "
				+ "cmd3 INTEGER DEFAULT 7, "
				+ "cmd4 INTEGER DEFAULT 1, "
				+ "type INTEGER DEFAULT 0, "
				+ "msgId TEXT, "
				+ "folder TEXT, "
				+ "reply_to TEXT, "
				+ "subject TEXT, "
				+ "body TEXT"
				+ ");";

		private String createEwsSql = 
				"CREATE TABLE ews ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "subscription TEXT, "
				+ "watermark TEXT"
				+ ");";

		/**
		 * Shares the sound, vibrate and display-target groups with batteryAlert and alert, plus
		 * its own triggerLevel, triggerType and triggered columns.
		 */
		private String createDataSql =
				"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				
				// Sound
				+ "overrideSilent INTEGER DEFAULT 0, "
				+ "overrideVolume INTEGER DEFAULT 0, "
				
				// Sound with Text
				+ "soundFile TEXT, "
				+ "soundType INTEGER DEFAULT 0, "
				+ "displayName TEXT, "
				
				// Vibrate 
				+ "vibrateId TEXT DEFAULT '1', "
				+ "vibrateOnSound INTEGER DEFAULT 1, "
				
				// Data Settings
				+ "triggerLevel INTEGER DEFAULT 0, "
				+ "triggerType INTEGER DEFAULT 0, "
				+ "triggered INTEGER DEFAULT 0,"
				
				// Wear Support
				+ "overrideNotifications INTEGER DEFAULT 0, "
				
				// Popups
				+ "showPopup INTEGER DEFAULT 0, "

				// System Tray
				+ "showSystemTray INTEGER DEFAULT 0, "

				// Pebble
				+ "showPebble INTEGER DEFAULT 0, "

				// Sony
				+ "showSony INTEGER DEFAULT 0, "

				// Live View
				+ "showLiveView INTEGER DEFAULT 0, "

				// MetaWatch
				+ "showMetawatch INTEGER DEFAULT 0"
				+ ");";
		
		/**
		 * Color and transparency columns are declared TEXT, while count_color and overflow_light
		 * are INTEGER; the seed rows put Java ints into both kinds.
		 */
		private String createPopupSql = 
				"CREATE TABLE popup ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "desc TEXT, "
				+ "bg_color_end TEXT, "
				+ "bg_color_start TEXT, "
				+ "bg_file TEXT, "
				+ "bg_file_type INTEGER DEFAULT 0, "
				+ "corners INTEGER DEFAULT 0, "
				+ "bg_transparency TEXT, "
				+ "button_color TEXT, "
				+ "button_text_color TEXT, "
				+ "count_color INTEGER, "
				+ "overflow_light INTEGER, "
				+ "sender_text_color TEXT, "
				+ "sender_text_size INTEGER DEFAULT 23, "
				+ "separator_color TEXT, "
				+ "subject_text_color TEXT, "
				+ "subject_text_size INTEGER DEFAULT 20"
				+ ");";
		
		/**
		 * Seeded by insertDefaultVibrations. user_created defaults to 0, and the seed rows never
		 * set it, so they keep that value.
		 */
		private String createVibrateSql = 
				"CREATE TABLE vibrate ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, "
				+ "pattern TEXT, "
				+ "repeat_count INTEGER, "
				+ "repeat_index INTEGER, "
				+ "user_created INTEGER DEFAULT 0"
				+ ");";

		/**
		 * Rows link to an alert by alert_id; response_date is an integer defaulting to 0.
		 */
		private String createAutoRespondSql = 
				"CREATE TABLE autoRespond ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "alert_id INTEGER DEFAULT 0, "
				+ "response_date INTEGER DEFAULT 0, "
				+ "subject TEXT"
				+ ");";
		
			
		/**
		 * The database file name comes from AppConfig. Raising the 18 is what routes existing
		 * databases through onUpgrade, so a schema change needs both a new CREATE string and a
		 * matching upgradeFrom step.
		 */
		DatabaseHelper(Context context) {
			super(context, AppConfig.dbFileName, null, 18);
		}
		
		/**
		 * Also called from upgradeFrom after all tables are dropped, so it must create every table
		 * that upgradeFrom drops.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Only logs; execution continues, so on a read-only handle the execSQL calls below
			// would fail.
			if (db.isReadOnly()) {
				Log.e(tag, "read only DB received in onCreate");
			}


			db.execSQL(createBatteryAlertSql);
			db.execSQL(createAccountSql);
			db.execSQL(createFolderSql);
			db.execSQL(createHistorySql);
			db.execSQL(createProfileSql);
			db.execSQL(createAlertSql);
			db.execSQL(createTriggerSql);
			db.execSQL(createScheduleSql);
			db.execSQL(createMessageSql);
			db.execSQL(createNotificationSql);
			db.execSQL(createEwsSql);
			db.execSQL(createDataSql);
			db.execSQL(createPopupSql);
			// Each seeding call must follow the CREATE of its own table, since it inserts into
			// that table at once.
			insertDefaultPopups(db);
			db.execSQL(createVibrateSql);
			insertDefaultVibrations(db);
			db.execSQL(createAutoRespondSql);
		}
		

		/**
		 * Seeds fifteen popup rows by reusing one ContentValues. Every block sets the same twelve
		 * keys, so each put overwrites the last block's value. A key left out of a later block
		 * would silently carry over from the previous row. Columns never put, such as
		 * bg_color_start and the text sizes, take their column defaults.
		 */
		private void insertDefaultPopups(SQLiteDatabase db) {
			ContentValues values = new ContentValues();
			values.put("desc", "Default");
			values.put("bg_file", 0);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			// Eight-digit hex literals starting with 0xff exceed Integer.MAX_VALUE, so they are
			// negative Java ints. SQLite's TEXT affinity on these columns stores them as decimal
			// text.
			values.put("button_color", 0xff333333);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xff33bbff);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);
			
			values.put("desc", "Abstract Navy");
			values.put("bg_file", 1);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xc0);
			values.put("button_color", 0xffdddddd);
			values.put("button_text_color", 0xff000000);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffdddddd);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Blue Galaxy");
			values.put("bg_file", 11);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xc0);
			values.put("button_color", 0xffffffff);
			values.put("button_text_color", 0xff000000);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffffffff);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Bright Fractal");
			values.put("bg_file", 2);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xc0);
			values.put("button_color", 0xffccff22);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffccff22);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Broken Glass Dark");
			values.put("bg_file", 3);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0x80);
			values.put("button_color", 0xffcccccc);
			values.put("button_text_color", 0xff000000);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffcccccc);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0x0a);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Broken Glass Light");
			values.put("bg_file", 4);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0x80);
			values.put("button_color", 0xff9988cc);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xff9988cc);
			values.put("subject_text_color", 0xff000000);
			values.put("overflow_light", 0x01);
			values.put("corners", 0x0a);
			values.put("sender_text_color", 0xff000000);
			insertPopup(db, values);

			values.put("desc", "Green Fire Flys");
			values.put("bg_file", 6);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			values.put("button_color", 0xffcccccc);
			values.put("button_text_color", 0xff000000);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffcccccc);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Gray Flowers");
			values.put("bg_file", 7);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			values.put("button_color", 0xff99eeee);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xff99eeee);
			values.put("subject_text_color", 0xff000000);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xff000000);
			insertPopup(db, values);

			values.put("desc", "Mountain Sky");
			values.put("bg_file", 8);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			values.put("button_color", 0xff9988cc);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xff9988cc);
			values.put("subject_text_color", 0xff000000);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xff000000);
			insertPopup(db, values);

			values.put("desc", "Pink Ballet");
			values.put("bg_file", 9);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			values.put("button_color", 0xffdddddd);
			values.put("button_text_color", 0xff000000);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffdddddd);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Red Rain Drops");
			values.put("bg_file", 10);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			values.put("button_color", 0xffdddddd);
			values.put("button_text_color", 0xff000000);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffdddddd);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Silver Cubes");
			values.put("bg_file", 15);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0x80);
			values.put("button_color", 0xff000000);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xff000000);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Vivid Colors");
			values.put("bg_file", 12);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			values.put("button_color", 0xffff88aa);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffff88aa);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Surreal Whisp");
			values.put("bg_file", 14);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xff);
			values.put("button_color", 0xffff7700);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffff7700);
			values.put("subject_text_color", 0xffffffff);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xffffffff);
			insertPopup(db, values);

			values.put("desc", "Yellow Sun Flower");
			values.put("bg_file", 13);
			values.put("bg_file_type", 1);
			values.put("bg_transparency", 0xc0);
			values.put("button_color", 0xffcc99ff);
			values.put("button_text_color", 0xffffffff);
			values.put("count_color", 0x01);
			values.put("separator_color", 0xffcc99ff);
			values.put("subject_text_color", 0xff3344cc);
			values.put("overflow_light", 0x01);
			values.put("corners", 0xa);
			values.put("sender_text_color", 0xff3344cc);
			insertPopup(db, values);
		}

		/**
		 * Seeds twelve vibrate rows with one reused ContentValues. Each block sets name, pattern
		 * and repeat_index to -1, leaving repeat_count null and user_created at its default of 0.
		 */
		private void insertDefaultVibrations(SQLiteDatabase db) {
			ContentValues values = new ContentValues();
			values.put("name", "Very Short");
			values.put("pattern", "0,100");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Short");
			values.put("pattern", "0,300");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Medium");
			values.put("pattern", "0,500");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Long");
			values.put("pattern", "0,1000");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Very Long");
			values.put("pattern", "0,2000");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Short Short");
			values.put("pattern", "0,300,500,300");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Medium Medium");
			values.put("pattern", "0,500,500,500");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Long Long");
			values.put("pattern", "0,1000,500,1000");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Very Long Very Long");
			values.put("pattern", "0,2000,500,2000");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Short Medium");
			values.put("pattern", "0,300,500,500");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Short Medium Long");
			values.put("pattern", "0,300,400,500,400,1000");
			values.put("repeat_index", -1);
			insertVibrate(db, values);

			values.put("name", "Short Medium Long Very Long");
			values.put("pattern", "0,300,500,500,500,1000,500,2000");
			values.put("repeat_index", -1);
			insertVibrate(db, values);
		}

		/**
		 * "desc" is the nullColumnHack, used by SQLite only when values is empty. A failed insert
		 * is logged and seeding continues with the next row, so onCreate never aborts here.
		 */
		private void insertPopup(SQLiteDatabase db, ContentValues values) {
			long rowId = db.insert("popup", "desc", values);
			if (rowId <= 0) {
				Log.e(tag, "insert error: " + values.toString());
			}
		}

		/**
		 * Same as insertPopup but for the vibrate table, with "name" as the nullColumnHack.
		 */
		private void insertVibrate(SQLiteDatabase db, ContentValues values) {
			long rowId = db.insert("vibrate", "name", values);
			if (rowId <= 0) {
				Log.e(tag, "insert error: " + values.toString());
			}
		}

		/**
		 * The version returned by upgradeFrom is ignored here; SQLiteOpenHelper records newVersion
		 * on its own once this returns without throwing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			upgradeFrom(db, oldVersion, newVersion);
		}

		/**
		 * Walks version from startVersion up to endVersion one case at a time, applying each
		 * step's schema changes. For example, 16 to 18 does nothing for 16, then runs the seven
		 * ALTERs for 17 and stops at 18. Returns the version reached.
		 */
		private int upgradeFrom(SQLiteDatabase db, int startVersion, int endVersion) {
			int version = startVersion;

			Log.i(tag, "****************** db upgrade *****************");

			// When either version equals 9999, all fifteen tables are dropped and onCreate
			// rebuilds them with fresh seed rows, discarding all stored data; version then jumps
			// straight to endVersion.
			if (endVersion == 9999 || startVersion == 9999) {
				// drop and re-create
				db.execSQL("DROP TABLE IF EXISTS batteryAlert");
				db.execSQL("DROP TABLE IF EXISTS account");
				db.execSQL("DROP TABLE IF EXISTS folder");
				db.execSQL("DROP TABLE IF EXISTS history");
				db.execSQL("DROP TABLE IF EXISTS profile");
				db.execSQL("DROP TABLE IF EXISTS alert");
				db.execSQL("DROP TABLE IF EXISTS trigger");
				db.execSQL("DROP TABLE IF EXISTS schedule");
				db.execSQL("DROP TABLE IF EXISTS message");
				db.execSQL("DROP TABLE IF EXISTS notification");
				db.execSQL("DROP TABLE IF EXISTS ews");
				db.execSQL("DROP TABLE IF EXISTS data");
				db.execSQL("DROP TABLE IF EXISTS popup");
				db.execSQL("DROP TABLE IF EXISTS vibrate");
				db.execSQL("DROP TABLE IF EXISTS autoRespond");
				
				// new rev
				onCreate(db);
				version = endVersion;
			}
			else {
				// Throws instead of walking backwards; without this check the loop below would not
				// run and a higher stored version would be left as is.
				if (version > endVersion) {
					throw new RuntimeException("Invalid Upgrade - Old version cannot be greater than new");
				}
				// Each case must move version forward, or the loop never reaches endVersion.
				while (version < endVersion) {
					switch (version) {
						// Versions 0 through 16 carry no schema change; each case only advances
						// the counter, so a database at any of these versions reaches 17 and then
						// gets the notification columns.
						case 0:
							version = 1;        // no updates for this one
							break;

						case 1:
							version = 2;
							break;

						case 2:
							version = 3;
							break;

						case 3:
							version = 4;
							break;

						case 4:
							version = 5;
							break;

						case 5:
							version = 6;
							break;

						case 6:
							version = 7;
							break;

						case 7:
							version = 8;
							break;

						case 8:
							version = 9;
							break;

						case 9:
							version = 10;
							break;

						case 10:
							version = 11;
							break;

						case 11:
							version = 12;
							break;

						case 12:
							version = 13;
							break;

						case 13:
							version = 14;
							break;

						case 14:
							version = 15;
							break;

						case 15:
							version = 16;
							break;

						case 16:
							version = 17;
							break;

						// Adds the seven notification columns that createNotificationSql also
						// declares, with the same defaults, so an upgraded table ends up with
						// those columns.
						case 17:
							db.execSQL("ALTER TABLE notification ADD COLUMN cmd1 INTEGER DEFAULT 0");
							db.execSQL("ALTER TABLE notification ADD COLUMN cmd2 INTEGER DEFAULT 0");
							db.execSQL("ALTER TABLE notification ADD COLUMN cmd3 INTEGER DEFAULT 7");
							db.execSQL("ALTER TABLE notification ADD COLUMN cmd4 INTEGER DEFAULT 1");
							db.execSQL("ALTER TABLE notification ADD COLUMN type INTEGER DEFAULT 0");
							db.execSQL("ALTER TABLE notification ADD COLUMN msgId TEXT");
							db.execSQL("ALTER TABLE notification ADD COLUMN folder TEXT");
							version = 18;

							break;

						// Reached only for a version at or above 18 that is still below
						// endVersion; it logs and leaves version unchanged.
						default:
							Logger.error(tag, "Serious DB error -- upgrade sequence not correct");
							break;
					}
				}
			}

			
			// Equals endVersion on every path that does not throw.
			return version;
		}
	}
}
