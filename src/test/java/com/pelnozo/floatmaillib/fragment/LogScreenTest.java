/*
 * Tests the log screen against Logger: lines logged before it opens, lines logged live from other
 * threads, the lock and verbose menu items, the send menu and the log file preference. mark makes
 * every line unique, so a match cannot hit a line from another test. Lines reach the list from
 * other threads, so waitForLine polls the list for up to ten seconds while idling the main looper.
 * restoreLogger turns verbose on and drops the listener after each test, so the next test starts
 * from the same Logger settings.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ewhiz.device.DeviceHelper;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.activity.LogActivity;
import com.pelnozo.floatmaillib.log.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log screen (LogActivity / LogFragment): read, follow live, lock, verbose, send, log file. */
@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {
    private static final String TAG = "LogScreenTest";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<LogActivity> controller;
    private LogActivity activity;

    @After
    public void restoreLogger() {
        Logger.setVerboseLevel(context, Logger.VERBOSE_ON);
        Logger.setLogListener(context, null);
    }

    @Test
    public void opensWithTheLinesLoggedBeforeNewestFirst() throws Exception {
        // older is logged first; the list shows the newest first, so older must sit below newer.
        String older = mark("older"), newer = mark("newer");
        Logger.info(TAG, older);
        Logger.warn(TAG, newer);
        open();
        List<String> lines = waitForLine(newer);
        int newerAt = indexOf(lines, newer), olderAt = indexOf(lines, older);
        assertTrue(olderAt > newerAt);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The adapter index is offset by the header count because lines returns only the rows
        // after the header.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + newerAt, null, list);
        assertTrue(((TextView) row.findViewById(AppResources.Ids.txt_text)).getText().toString().endsWith(newer));
    }

    @Test
    public void aLineLoggedOnAnyThreadWhileOpenAppearsAtTheTop() throws Exception {
        openAndLoad();
        String line = mark("live");
        // The line is logged on another thread, yet it must show at index 0, the top of the list.
        logOnOtherThread(line);
        List<String> lines = waitForLine(line);
        assertTrue(lines.get(0).endsWith(line));
    }

    @Test
    public void lockStopsTheStreamAndUnlockReloadsAndResumesIt() throws Exception {
        openAndLoad();
        // While locked, a line logged on another thread must not appear even after the looper
        // idles.
        clickMenu(AppResources.Ids.menu_lock);
        String whileLocked = mark("locked");
        logOnOtherThread(whileLocked);
        idle();
        assertEquals(-1, indexOf(shownLines(), whileLocked));

        // Unlocking reloads the log, so the line logged while locked now shows.
        clickMenu(AppResources.Ids.menu_lock); // the title now reads Unlock
        waitForLine(whileLocked);
        String afterUnlock = mark("unlocked");
        logOnOtherThread(afterUnlock);
        // The stream is live again: a new line goes to the top.
        assertTrue(waitForLine(afterUnlock).get(0).endsWith(afterUnlock));
    }

    @Test
    public void leavingTheScreenStopsTheStream() throws Exception {
        openAndLoad();
        // The test passes if logging after the activity is destroyed throws nothing.
        controller.pause().stop().destroy();
        Logger.info(TAG, mark("after leaving")); // reached a fragment without activity before
    }

    @Test
    public void verboseOffKeepsDebugLinesOff() throws Exception {
        openAndLoad();
        // The verbose item turns verbose off. Info is logged after debug, so once info is listed
        // the debug line would be listed too if it had been kept.
        clickMenu(AppResources.Ids.menu_verbose);
        assertEquals(Logger.VERBOSE_OFF, Logger.getVerboseLevel(context));
        String debug = mark("debug"), info = mark("info");
        Logger.debug(TAG, debug);
        Logger.info(TAG, info);
        List<String> lines = waitForLine(info);
        assertEquals(-1, indexOf(lines, debug));
    }

    @Test
    public void sendOpensAChooserForAMailWithDeviceInfoAndTheLogFile() throws Exception {
        // The log_file preference is turned on before logging so a log file exists to attach.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("log_file", true).commit();
        Logger.info(TAG, mark("to file"));
        openAndLoad();
        clickMenu(AppResources.Ids.menu_email);

        // The chooser wraps an ACTION_SEND mail whose text carries the device uid and model and
        // whose stream is the log file's URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "support@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(DeviceHelper.getOrSetUid(context)));
        assertTrue(text, text.contains("version 1.0"));
        assertTrue(text, text.contains(Build.MODEL));
        assertEquals(Uri.fromFile(new File(Logger.getLogFilePath())), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void storeLogToFileWritesTheLinesToTheLogFile() throws Exception {
        // Only the line logged after the preference is turned on may reach the file, and the file
        // lives under the external files directory.
        String before = mark("pref off"), after = mark("pref on");
        Logger.info(TAG, before);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("log_file", true).commit();
        Logger.info(TAG, after);
        File file = new File(Logger.getLogFilePath());
        assertTrue(file.getPath().startsWith(context.getExternalFilesDir(null).getPath()));
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(content.contains(after));
        assertFalse(content.contains(before));
    }

    /**
     * The random UUID suffix makes each marked line unique across tests and runs.
     */
    private static String mark(String what) {
        return what + " " + UUID.randomUUID();
    }

    private void open() {
        // Opens the screen without waiting for the log to load.
        controller = Robolectric.buildActivity(LogActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Logs a marker before opening and waits until it is listed, so the first load is done before
     * the test acts.
     */
    private void openAndLoad() throws Exception {
        String line = mark("loaded");
        Logger.info(TAG, line);
        open();
        waitForLine(line);
    }

    private void clickMenu(int id) {
        // Runs pending tasks so the options menu exists before the panel action; the action
        // returns true only when the item was handled.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        idle();
    }

    private static void logOnOtherThread(final String line) throws InterruptedException {
        // Joined before returning, so the line is logged by then, though the list may still
        // receive it later through the looper.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, line);
            }
        });
        thread.start();
        thread.join();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls with a 10000 ms deadline, failing with the missing line once it passes. Returns the
     * snapshot in which the line was found.
     */
    private List<String> waitForLine(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<String> lines;
        while (indexOf(lines = shownLines(), line) < 0) {
            assertTrue("not listed: " + line, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
        return lines;
    }

    /**
     * Returns an empty list while the adapter is still null.
     */
    private List<String> shownLines() {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> lines = new ArrayList<String>();
        for (int i = 1; adapter != null && i < adapter.getCount(); i++) { // 0 is the header row
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    /**
     * Matches by suffix because a listed line carries a prefix before its message; returns -1 when
     * no line ends with end.
     */
    private static int indexOf(List<String> lines, String end) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).endsWith(end)) {
                return i;
            }
        }
        return -1;
    }
}
