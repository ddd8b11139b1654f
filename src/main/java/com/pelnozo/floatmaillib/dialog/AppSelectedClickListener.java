/*
 * Reports a tapped chooser row. It looks up the ResolveInfo at that position in the owner's
 * adapter and passes its package name to the listener. The owner's listener must be set, because
 * it is called without a check.
 */
package com.pelnozo.floatmaillib.dialog;

import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;

class AppSelectedClickListener implements android.widget.AdapterView.OnItemClickListener {

    final AppChooserDialog owner;

    AppSelectedClickListener(AppChooserDialog appchooserdialog) {
        owner = appchooserdialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        ResolveInfo resolveinfo = (ResolveInfo) owner.adapter.getItem(position);
        owner.listener.onAppSelected(owner, resolveinfo.activityInfo.packageName);
    }
}
