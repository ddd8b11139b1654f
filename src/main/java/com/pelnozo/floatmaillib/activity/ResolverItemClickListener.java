/*
 * Handles a tap on a row of ClientActivity's app chooser list. It reads the chosen app's package
 * name from the activity's adapter. If the activity's remember flag is set, it stores that name,
 * then launches the app through MailUtils, with the storing and launch calls picked by the
 * activity's type.
 */
package com.pelnozo.floatmaillib.activity;

import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.log.Logger;

class ResolverItemClickListener implements AdapterView.OnItemClickListener {

   final ClientActivity activity;

   ResolverItemClickListener(ClientActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int which, long id) {
      String packageName = ((ResolveInfo) activity.adapter.getItem(which)).activityInfo.packageName;
      // An empty package name or the literal "None" is swapped for "generic", so the calls below
      // never get an empty name.
      if (TextUtils.isEmpty(packageName) || packageName.equals("None")) {
         Logger.warn(ClientActivity.TAG, "Email app package name is null");
         packageName = "generic";
      }

      // A type other than TYPE_DEFAULT or TYPE_SMS neither stores nor launches anything.
      if (activity.type == ClientActivity.TYPE_DEFAULT) {
         if (activity.remember) {
            activity.rememberDecision(packageName);
         }
         MailUtils.launchEmailApp(activity, activity.clientId, packageName);
      } else if (activity.type == ClientActivity.TYPE_SMS) {
         if (activity.remember) {
            activity.saveSmsPackageName(packageName);
         }
         MailUtils.launchApp(activity, packageName);
      }
   }
}
