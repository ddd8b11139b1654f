/*
 * Asks the user for a Wi-Fi sleep policy and reports it as an int. onCreateView wires the three
 * policy buttons to DefaultPolicyClickListener, NeverPluggedClickListener and
 * NeverPolicyClickListener, each of which calls onPolicySelected with a fixed value when a
 * listener is set. It wires Cancel to WifiCancelClickListener. Choosing a policy does not dismiss
 * the dialog; the listener handles that.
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

public class WifiSleepDialog extends AdDialogFragment {
    public static interface WifiSleepListener {
        public abstract void onCancelled(DialogFragment dialogfragment);
        /**
         * policy is 0 for btn_default, 1 for btn_never_plugged and 2 for btn_never, as sent by the
         * button listeners.
         */
        public abstract void onPolicySelected(DialogFragment dialogfragment, int policy);
    }

    static final String TAG = WifiSleepDialog.class.getName();
    /**
     * May be null; the policy buttons then do nothing, and Cancel dismisses the dialog itself.
     */
    WifiSleepListener listener;


    public WifiSleepDialog() {
    }

    public void setListener(WifiSleepListener listener) {
        this.listener = listener;
    }

    /**
     * Assigns the listener field directly; the dialog has no arguments bundle.
     */
    public static WifiSleepDialog newInstance(WifiSleepListener listener) {
        WifiSleepDialog wifisleepdialog = new WifiSleepDialog();
        wifisleepdialog.listener = listener;
        return wifisleepdialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps DialogFragment's default theme for the normal style.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        // The layout must provide all four button ids, because each lookup is used without a null
        // check.
        View view = layoutinflater.inflate(AppResources.Layouts.dialog_wifi_sleep, viewgroup, false);
        getDialog().setTitle(AppResources.Strings.wifi_sleep_policy);
        Button button = (Button) view.findViewById(AppResources.Ids.btn_default);
        button.setOnClickListener(new DefaultPolicyClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_never_plugged);
        button.setOnClickListener(new NeverPluggedClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_never);
        button.setOnClickListener(new NeverPolicyClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_cancel);
        button.setOnClickListener(new WifiCancelClickListener(this));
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
