/*
 * Click handler for CheckIntervalDialog's list. It turns the tapped label back into a numeric
 * interval, using the dialog's activity for parsing, and reports the result straight to the
 * dialog's listener.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.pelnozo.floatmaillib.provider.MailProviderContract;

class IntervalItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    final CheckIntervalDialog owner;


    IntervalItemClickListener(CheckIntervalDialog checkintervaldialog) {
        owner = checkintervaldialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        // Adapter items are interval label strings, which are parsed back into an interval value
        // here.
        String checkInterval = (String) owner.adapter.getItem(position);
        // getActivity is read at click time and passed to parseIntervalLabel together with the
        // label.
        int interval = MailProviderContract.AccountSettings.IntervalLabels.parseIntervalLabel(owner.getActivity(), checkInterval);
        // Every tap is reported. The dialog is not dismissed here, and a listener is required.
        owner.listener.onOptionSelected(owner, interval);
    }
}
