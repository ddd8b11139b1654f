/*
 * Export button handler that reads the fragment's transferWhat bits. When at least one bit is set,
 * it starts an ExportTask and stores it as the fragment's running transfer task; otherwise it
 * shows a short toast asking for options.
 */
package com.pelnozo.floatmaillib.fragment;

import android.view.View;
import android.widget.Toast;

import com.ewhiz.activity.ActivityHelper;
import com.pelnozo.floatmaillib.AppResources;

class ExportClickListener implements View.OnClickListener {
    final TransferFragment fragment;

    ExportClickListener(TransferFragment transferFragment) {
        fragment = transferFragment;
    }

    @Override
    public void onClick(View v) {
        // A value of 0 means neither the account-data bit (2) nor the alert-data bit (4) is
        // checked, so there is nothing to export.
        if (fragment.transferWhat != 0) {
            fragment.transferTask = fragment.new ExportTask(fragment.getActivity().getApplicationContext(), fragment.transferWhat).execute();

        } else {
            ActivityHelper.showToast(fragment.getActivity(), fragment.getString(
                    AppResources.Strings.choose_transfer_options), Toast.LENGTH_SHORT);
        }
    }
}
