/*
 * Robolectric tests that drive the accounts list and the account type screen through their real
 * views and the mail content provider. Rows go in through the ContentResolver, then the main
 * looper is idled so the list refreshes. Clicks go through the ListView, and each test reads the
 * Intent the activity starts next. Each test builds its own activity, and the listed data starts
 * at list position 1. The delete test also checks that the folder and EWS rows of deleted accounts
 * are removed with them and that an account-change broadcast goes out.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.AppResources.Ids;
import com.pelnozo.floatmaillib.AppResources.Strings;
import com.pelnozo.floatmaillib.activity.AccountActivity;
import com.pelnozo.floatmaillib.activity.AccountEditActivity;
import com.pelnozo.floatmaillib.activity.AccountTypeActivity;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.provider.MailProviderContract.AccountSettings.ServerTypeNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The accounts list (AccountActivity) and the account type screen (AccountTypeActivity). */
@RunWith(RobolectricTestRunner.class)
public class AccountListScreenTest {
    /**
     * Taken from the Robolectric application, so rows inserted here reach the same provider the
     * activities query.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Runs ten rounds, each advancing the main looper clock by 100 ms and then sleeping 20 ms of
     * real time so work on other threads can post back. That is 1000 ms of looper time and about
     * 200 ms of wall time in all.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns the new row id, parsed from the last path segment of the URI the insert returns. In
     * the first test a row with hidden set to 1 is never listed.
     */
    private int insertAccount(String description, int hidden) {
        ContentValues v = new ContentValues();
        v.put("description", description);
        v.put("hidden", hidden);
        return Integer.parseInt(resolver.insert(MailProviderContract.accountUri, v).getLastPathSegment());
    }

    /**
     * Returns how many rows match column=id, where 0 means the row is gone; the cursor is closed
     * before returning.
     */
    private int count(android.net.Uri uri, String column, int id) {
        Cursor c = resolver.query(uri, null, column + "=" + id, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Asks the adapter for a fresh view at the position and reads its Ids.txt_text label, so it
     * works whether or not the row is laid out on screen.
     */
    private static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(Ids.txt_text)).getText().toString();
    }

    /**
     * Clicks with the same view, position and item id the ListView would pass, idles, then takes
     * the next started Intent, which is null when the click started nothing.
     */
    private static Intent clickRow(FragmentActivity activity, ListView list, int position) throws InterruptedException {
        ListAdapter a = list.getAdapter();
        list.performItemClick(a.getView(position, null, list), position, a.getItemId(position));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsVisibleAccountsAndOpensThem() throws Exception {
        // setup() runs the activity through create, start and resume; the idle lets the empty
        // result load before the empty view is checked.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        TextView empty = (TextView) activity.findViewById(android.R.id.empty);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(Strings.no_accounts), empty.getText().toString());

        // Insertion order Work, Draft, Home; Draft is hidden, so only Work and Home should show,
        // in that order.
        insertAccount("Work", 0);
        insertAccount("Draft", 1);
        int home = insertAccount("Home", 0);
        idle();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The adapter count includes header and footer views, so they are subtracted to count
        // account rows only.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Work", text(list, 1));
        assertEquals("Home", text(list, 2));

        // Position 2 is Home, so the editor must receive Home's id as account_id.
        Intent edit = clickRow(activity, list, 2);
        assertEquals(AccountEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(home, edit.getIntExtra("account_id", -1));

        shadowOf(activity).clickMenuItem(Ids.menu_add);
        assertEquals(AccountTypeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesAccountRows() throws Exception {
        // Each of the three accounts gets one folder row keyed by account_id and one EWS row whose
        // _id equals the account id, so the delete can be checked on all three tables.
        int work = insertAccount("Work", 0);
        int home = insertAccount("Home", 0);
        int kept = insertAccount("Kept", 0);
        for (int id : new int[] { work, home, kept }) {
            ContentValues v = new ContentValues();
            v.put("account_id", id);
            resolver.insert(MailProviderContract.folderUri, v);
            v = new ContentValues();
            v.put("_id", id);
            resolver.insert(MailProviderContract.ewsUri, v);
        }
        // Built after the inserts so the first load already holds all three accounts.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The fragment is fetched to reach its actionMode and actionModeCallback fields directly.
        AccountFragment fragment = (AccountFragment) activity.getSupportFragmentManager().findFragmentById(Ids.frg_container);

        // Long-presses Work (position 1), then Home (position 2); after each press the selected
        // count equals the position, so the title reads the count 1, then 2.
        for (int position = 1; position <= 2; position++) {
            ListAdapter a = list.getAdapter();
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, a.getView(position, null, list), position, a.getItemId(position)));
            assertTrue(((Checkable) a.getView(position, null, list)).isChecked());
            assertEquals(String.format(activity.getString(Strings.num_selected), position), fragment.actionMode.getTitle().toString());
        }
        // Kept at position 3 was never pressed and must stay unchecked.
        assertFalse(((Checkable) list.getAdapter().getView(3, null, list)).isChecked());

        // Calls the callback with the delete item directly rather than tapping the action bar.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(Ids.menu_delete));
        idle();
        // Neither deleted id may have rows left in the account, folder or EWS tables.
        for (int id : new int[] { work, home }) {
            assertEquals(0, count(MailProviderContract.accountUri, "_id", id));
            assertEquals(0, count(MailProviderContract.folderUri, "account_id", id));
            assertEquals(0, count(MailProviderContract.ewsUri, "_id", id));
        }
        // Kept and its folder row must survive the delete.
        assertEquals(1, count(MailProviderContract.accountUri, "_id", kept));
        assertEquals(1, count(MailProviderContract.folderUri, "account_id", kept));
        assertEquals(activity.getString(Strings.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AppConfig.actionAccountChange.equals(i.getAction())));
        // Finishing the action mode clears the fragment's field.
        assertNull(fragment.actionMode);
        // After the refresh Kept is the only account, so it moves up to position 1.
        assertEquals("Kept", text(list, 1));
    }

    @Test
    public void typeScreenOpensEditorWithTypeAndServerType() throws Exception {
        AccountTypeActivity activity = Robolectric.buildActivity(AccountTypeActivity.class).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The adapter holds nine type rows plus two more entries.
        assertEquals(9, list.getAdapter().getCount() - 2);
        for (int type = 0; type < 9; type++) {
            // Type t sits at position t + 1 and is labelled with the name ServerTypeNames gives
            // for t.
            assertEquals(activity.getString(ServerTypeNames.getServerTypeName(type)), text(list, type + 1));
        }
        // {list position, button in the dialog or 0, type, server_type}
        int[][] cases = { { 2, 0, 1, 1 }, { 6, 0, 5, 2 }, { 9, 0, 8, 1 }, { 1, Ids.btn_exchange_web_services, 0, 3 },
                { 1, Ids.btn_imap, 0, 1 }, { 8, Ids.btn_imap, 7, 1 }, { 8, Ids.btn_pop3, 7, 2 } };
        // Example: case {8, Ids.btn_pop3, 7, 2} clicks position 8, which starts nothing and shows
        // other_dialog_tag. Pressing POP3 then closes the dialog and opens the editor with type 7
        // and server_type 2. Cases with 0 in the button column open the editor straight from the
        // row.
        for (int[] c : cases) {
            Intent next = clickRow(activity, list, c[0]);
            if (c[1] != 0) {
                assertNull(next);
                // Only position 1 shows the exchange dialog; the other positions with a button use
                // the other dialog.
                String tag = c[0] == 1 ? "exchange_dialog_tag" : "other_dialog_tag";
                activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(c[1]).performClick();
                idle();
                // The dialog must be dismissed once a button is pressed.
                assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
                next = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(AccountEditActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(c[2], next.getIntExtra("type", -1));
            assertEquals(c[3], next.getIntExtra("server_type", -1));
        }
    }
}
