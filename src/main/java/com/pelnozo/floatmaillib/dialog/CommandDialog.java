/*
 * Offers message commands as buttons and reports the chosen one as an int code. onCreateView wires
 * each command button to a small listener class that calls onCommandSelected with a fixed code,
 * and wires Cancel to CommandCancelClickListener. Command buttons do nothing when no listener is
 * set, and dismissal after a choice is left to the listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;

public class CommandDialog extends AdDialogFragment {

    public static interface CommandListener {
        public abstract void onCancelled(DialogFragment dialogfragment);
        /**
         * Codes sent by the buttons: open 0, delete 1, reply 2, mark as read 3, delete all 4, mark
         * high priority 5, delete message 6, quick reply 7.
         */
        public abstract void onCommandSelected(DialogFragment dialogfragment, int command);
    }

    static final String TAG = CommandDialog.class.getName();
    /**
     * Read directly by the button listener classes in this package; may be null.
     */
    CommandListener listener;

    public CommandDialog() {
    }

    public void setListener(CommandListener commandlistener) {
        listener = commandlistener;
    }

    /**
     * Stores the listener in a field only, with no arguments bundle.
     */
    public static CommandDialog newInstance(CommandListener commandlistener) {
        CommandDialog commanddialog = new CommandDialog();
        commanddialog.listener = commandlistener;
        return commanddialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps DialogFragment's default theme for the normal style.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        // Each findViewById result is used without a null check, so the layout must contain all
        // nine button ids.
        View view = layoutinflater.inflate(AppResources.Layouts.dialog_command, viewgroup, false);
        getDialog().setTitle(AppResources.Strings.choose_command);
        Button button = (Button) view.findViewById(AppResources.Ids.btn_open);
        button.setOnClickListener(new OpenCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_delete);
        button.setOnClickListener(new DeleteCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_delete_all);
        button.setOnClickListener(new DeleteAllCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_reply);
        button.setOnClickListener(new ReplyCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_quick_reply);
        button.setOnClickListener(new QuickReplyCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_delete_message);
        button.setOnClickListener(new DeleteMessageCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_mark_as_read);
        button.setOnClickListener(new MarkReadCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_mark_high_priority);
        button.setOnClickListener(new MarkHighPriorityCommandClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_cancel);
        button.setOnClickListener(new CommandCancelClickListener(this));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
