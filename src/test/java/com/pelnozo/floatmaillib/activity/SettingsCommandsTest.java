/*
 * Drives the commands screen, its per-command chooser dialogs and the release notes and FAQ
 * screens through their real views under Robolectric. The tests assert on the default shared
 * preferences and on the text the rows show. After every launch and click the main looper is
 * drained, so fragment transactions and posted updates have been applied before anything is
 * asserted. setUp stores show_upgrade before any activity is created, so every screen reads that
 * value from its first start.
 */
package com.pelnozo.floatmaillib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelnozo.floatmaillib.AppResources.Ids;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The commands screen opened from the settings screen, and the release notes and FAQ pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCommandsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the value is stored before launch builds the activity.
        prefs.edit().putInt("show_upgrade", Integer.MAX_VALUE).commit();
    }

    private static <T extends Activity> T launch(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The row with the id; clicked when click is true. */
    private static View row(ListView list, int id, boolean click) {
        // Every row is rebuilt through getView without a recycled view. A click goes through
        // performItemClick with the adapter's position and id, the same values a tap would pass to
        // the item listener.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (v.getId() == id) {
                if (click) {
                    list.performItemClick(v, i, adapter.getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return v;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void commandRowStoresTheChosenCommand() {
        CmdsActivity activity = launch(CmdsActivity.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Position i holds the preview expected on row ids[i] while no command preference is
        // stored.
        String[] defaults = {"Open", "Open", "Quick reply", "Delete"};
        int[] ids = {Ids.command_1, Ids.command_2, Ids.command_3, Ids.command_4};
        for (int i = 0; i < 4; i++) {
            assertEquals(defaults[i], text(row(list, ids[i], false), Ids.txt_preview));
        }

        View command3 = row(list, Ids.command_3, true);
        // Each command row's dialog is a support DialogFragment tagged "DIALOG_TAG_" plus the
        // row's command name, so it is looked up by that tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_command_3");
        dialog.getView().findViewById(Ids.btn_mark_high_priority).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing mark high priority stores 5, the same number the notification tests write into
        // a cmd column for that command.
        assertEquals(5, prefs.getInt("command3", -1));
        assertEquals("Mark high priority", text(command3, Ids.txt_preview));
        assertEquals("Mark the message as high priority", text(command3, Ids.txt_secondary));
        assertFalse(dialog.isAdded());

        row(list, Ids.command_1, true);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_command_1");
        dialog.getView().findViewById(Ids.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        // Cancel closes the dialog without writing anything, so command1 stays absent and its row
        // keeps the default preview.
        assertFalse(prefs.contains("command1"));

        row(list, Ids.command_notes, true);
        // The notes row opens a platform AlertDialog rather than a fragment, so it is read through
        // ShadowAlertDialog.
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Command notes", shadowOf(notes).getTitle().toString());
    }

    @Test
    public void releaseNotesAndFaqShowTheirPageAndCloseOnHome() {
        // Both screens get the same checks, each from a fresh launch, and differ only in the page
        // and the subtitle they expect.
        for (Class<? extends SherlockFragmentActivity> cls : new Class[] {ReleaseNotesActivity.class, FaqActivity.class}) {
            SherlockFragmentActivity activity = launch(cls);
            // The WebView's shadow records the last URL handed to loadUrl; no page is fetched.
            String url = shadowOf((WebView) activity.findViewById(Ids.wbv)).getLastLoadedUrl();
            String subtitle = activity.getSupportActionBar().getSubtitle().toString();
            if (cls == ReleaseNotesActivity.class) {
                assertEquals("file:///android_asset/release_notes.html", url);
                assertEquals("Release notes : 1.0", subtitle);
            } else {
                assertEquals("http://help.example/faq/faq.html", url);
                assertEquals("FAQ", subtitle);
            }
            // clickMenuItem returns true only when the activity handled the home item, and
            // handling it must finish the activity.
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            assertTrue(activity.isFinishing());
        }
    }
}
