/*
 * Keeps log state in static fields shared by the whole process. Each write builds a timestamped
 * line, prints it to the platform log, pushes it onto a capped buffer, may append it to a file,
 * and passes it to one listener. Before init, writes reach only the platform log, buffer and
 * listener. Buffer, listener and settings change under the class lock; the listener is called
 * outside it.
 */
package com.pelnozo.floatmaillib.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnozo.floatmaillib.MailUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The program's log. Each line goes to the platform log and into an in-memory buffer that the log
 * screen reads; while pref "log_file" is on it is also appended to a file under
 * MailUtils.StorageDirs.getLogDir. With verbose off, debug lines are dropped.
 */
public class Logger {
    private static final String TAG = Logger.class.getName();

    /**
     * Only VERBOSE_ON enables debug lines; any other stored level, not just 0, drops them.
     */
    public static final int VERBOSE_OFF = 0;
    public static final int VERBOSE_ON = 1;

    private static final String PREF_VERBOSE = "verbose_level";
    private static final String PREF_LOG_FILE = "log_file";
    private static final String LOG_FILE_NAME = "log.txt";
    /**
     * When a write makes the buffer reach 501 lines, the oldest is removed, so at most 500 are
     * kept.
     */
    private static final int MAX_LINES = 500;

    /**
     * Receives each new line, possibly off the main thread.
     */
    public interface Listener {
        void onLogLine(String line);
    }

    private static final LinkedList<String> lines = new LinkedList<String>();
    private static Context appContext;
    private static Listener listener;
    /**
     * Starts on, so debug lines before init are kept; init then loads the stored value.
     */
    private static int verboseLevel = VERBOSE_ON;
    private static String logFilePath;

    /**
     * Keeps the application context, reads the saved level and fixes the file path once; a null
     * directory leaves the path null, which turns file output off.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        verboseLevel = prefs().getInt(PREF_VERBOSE, VERBOSE_ON);
        String dir = MailUtils.StorageDirs.getLogDir(appContext);
        logFilePath = dir == null ? null : new File(dir, LOG_FILE_NAME).getPath();
    }

    /**
     * Buffer, level and path stay; only file output and the listener stop until init runs again.
     */
    public static synchronized void close() {
        listener = null;
        appContext = null;
    }

    public static void debug(String tag, String msg) {
        if (verboseLevel == VERBOSE_ON) {
            write(Log.DEBUG, "D", tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, "I", tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, "W", tag, msg);
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, "E", tag, msg);
    }

    /**
     * The path of the log file, or null before init or without external storage. The file exists
     * only once a line was written while pref "log_file" was on.
     */
    public static String getLogFilePath() {
        return logFilePath;
    }

    /**
     * Returns the lines written so far, newest first, and hands each later line to the listener
     * (null stops that).
     */
    public static synchronized List<String> readLog(Context context, Listener logListener) {
        listener = logListener;
        // Setting the listener and copying in one locked step means each later line lands in
        // exactly one of the copy or the new listener.
        return new ArrayList<String>(lines);
    }

    public static synchronized void setLogListener(Context context, Listener logListener) {
        listener = logListener;
    }

    public static int getVerboseLevel(Context context) {
        return verboseLevel;
    }

    /**
     * Before init the level changes only in memory, since prefs needs appContext.
     */
    public static synchronized void setVerboseLevel(Context context, int level) {
        verboseLevel = level;
        if (appContext != null) {
            prefs().edit().putInt(PREF_VERBOSE, level).commit();
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    private static void write(int priority, String level, String tag, String msg) {
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
        // A new formatter per call, because SimpleDateFormat is not thread-safe and this runs
        // outside the lock.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = time + " " + level + "/" + tag + ": " + msg;
        Listener current;
        // Appending inside the lock keeps the file in the same order as the buffer.
        synchronized (Logger.class) {
            lines.addFirst(line);
            if (lines.size() > MAX_LINES) {
                lines.removeLast();
            }
            current = listener;
            if (appContext != null && logFilePath != null && prefs().getBoolean(PREF_LOG_FILE, false)) {
                appendToFile(line);
            }
        }
        // Called outside the lock so a slow listener does not hold up other writers; it may still
        // get a line right after the listener is cleared.
        if (current != null) {
            current.onLogLine(line);
        }
    }

    private static void appendToFile(String line) {
        try {
            // Appends one line per open and closes the file in finally; an IOException only goes
            // to the platform log, so logging never throws.
            FileWriter writer = new FileWriter(logFilePath, true);
            try {
                writer.write(line + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write log file: " + e.getMessage());
        }
    }
}
