/*
 * Shows a chooser of installed email or SMS apps. onCreate reads the account id and list type from
 * the intent, shows a progress layout and starts LoadAppsTask, which fills apps off the main
 * thread. onAppsLoaded then wraps the list in AppAdapter and swaps the progress layout for the
 * list. Taps go to ResolverItemClickListener, and a choice can be stored on the account row
 * through rememberDecision or in default preferences through saveSmsPackageName. The static
 * started flag is true only between onStart and onStop.
 */
package com.pelnozo.floatmaillib.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.ui.BaseActivity;

import java.util.List;

public class ClientActivity extends BaseActivity {
	static final  String TAG = ClientActivity.class.getName();
	
	/**
	 * Process-wide, so it reflects whichever ClientActivity instance last started or stopped.
	 */
	public static boolean started = false;
	public static String EXTRA_TYPE = "type";
	public static int TYPE_DEFAULT = 0;
	public static int TYPE_SMS = 1;
	
	private ListView listView;
	AppAdapter adapter;
	AsyncTask loadTask;
	private List apps;
	View progressLayout;
	View listLayout;
	int type;
	/**
	 * Row _id in the accounts provider; -1 when the intent has extras but no "id" key.
	 */
	int clientId;
	/**
	 * Set from the remember checkbox by onRemember and kept only in memory.
	 */
	boolean remember = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView or the window feature request is refused.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		if (it != null) {
			// If the intent has no extras, getExtras returns null and the NullPointerException is
			// caught, so clientId and type keep their field defaults of 0, which equals
			// TYPE_DEFAULT.
			try {
				Bundle b = it.getExtras();
				clientId = b.getInt("id", -1);
				type = b.getInt(EXTRA_TYPE, TYPE_DEFAULT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		getWindow().setBackgroundDrawableResource(AppResources.Drawables.dark_bg);
		setContentView(AppResources.Layouts.activity_client);
		
		
		listView = (ListView) findViewById(android.R.id.list);
		// Started before the layouts are looked up; this works because onPostExecute runs on the
		// main thread, which cannot happen until onCreate has returned.
		loadTask = new LoadAppsTask().execute();

		listLayout = findViewById(AppResources.Ids.lst_lyt);
		listLayout.setVisibility(View.GONE);
		progressLayout = findViewById(AppResources.Ids.prb_lyt);
		progressLayout.setVisibility(View.VISIBLE);
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new ResolverItemClickListener(this));
	}

	
    final void rememberDecision(String value) {
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("clientPackageName", value);  //set new
        // Sets clientPackageName on the account row whose _id equals clientId; with clientId -1 no
        // row matches, ret is 0 and the failure is only logged.
        int ret = cr.update(MailProviderContract.accountUri, cv, BaseColumns._ID + "=?", new String[] {Integer.toString(clientId)});
        if (ret <= 0) {
        	Logger.d(TAG, "remember decision failed");
        }
    }

    final void saveSmsPackageName(String value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	SharedPreferences.Editor ed = prefs.edit();
    	ed.putString("sms_package_name", value);
    	// commit writes synchronously and its boolean result is ignored.
    	ed.commit();
    }

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}


	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}


	@Override
	public void onStart() {
		super.onStart();
		ClientActivity.started = true;
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onStop() {
		super.onStop();
		ClientActivity.started = false;
	}

	
	@Override
	public void onDestroy() {
		try {
			// Cancelling keeps onPostExecute from running against the destroyed activity; loadTask
			// is null once loading has finished, so a finished task is skipped.
			if (loadTask != null) {
				if (!loadTask.isCancelled()) {
					loadTask.cancel(true);
					loadTask = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    	// Back, startActivity and finish each replace the system transition with the same slide;
    	// the call has to follow the start or finish it applies to.
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

	public class AppAdapter extends ArrayAdapter {
		public AppAdapter(Context context, List items) {
			super(context, AppResources.Layouts.row_icon_text, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(AppResources.Layouts.row_icon_text, null);
			}

			// Items are ResolveInfo objects from MailUtils; the icon falls back to ic_android when
			// loadIcon throws or returns null.
			ResolveInfo info = (ResolveInfo) this.getItem(position);
			
			PackageManager pm = getPackageManager();
			Drawable dr = null;
			try {
				dr = info.activityInfo.loadIcon(pm);
			} catch (Exception e) {
			}
			
			if (dr == null) {
				dr = getResources().getDrawable(AppResources.Drawables.ic_android);
			}
			
			
			ImageView img = (ImageView) v.findViewById(AppResources.Ids.img_icon);
			img.setImageDrawable(dr);

			TextView txt = (TextView) v.findViewById(AppResources.Ids.txt_text);
			
			
			
			String label = MailUtils.getAppLabel(ClientActivity.this, info.activityInfo.packageName);
			// Label order: the app's own label first; if none, in the email list the package
			// "None" shows the generic chooser string and any other package shows its package
			// name. With an empty package name the label stays null.
			if (label == null && (!TextUtils.isEmpty(info.activityInfo.packageName))) {
				if (type == TYPE_DEFAULT && info.activityInfo.packageName.equals("None")) {
					label = getString(AppResources.Strings.generic_android_email_chooser);
				} else {
					label = info.activityInfo.packageName;
				}
			}
			
			txt.setText(label);
	
			// The background depends on the row's position within the total count, so it is
			// reapplied each time a recycled view is rebound.
			MailUtils.RowViews.applyListBackground (this.getCount(), position, v);
			return v;
		}
	}




	private class LoadAppsTask extends AsyncTask <Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// TYPE_DEFAULT loads email apps; any other type value loads SMS apps.
			if (type == TYPE_DEFAULT) {
				// Assigns the shared apps field from the background thread; it is read only in
				// onAppsLoaded, after doInBackground has finished.
				apps = MailUtils.getEmailApps(getApplicationContext(), false);
			} else {
				apps = MailUtils.getSmsApps(getApplicationContext(), false);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onAppsLoaded(result);
		}

		protected void onAppsLoaded(Void result) {
			adapter = new AppAdapter(ClientActivity.this, apps);
			listView.setAdapter(adapter);
			
			listLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			
			// Cleared so onDestroy does not try to cancel a finished task.
			loadTask = null;
		}
	}

	public void onRemember(View v) {
		// v must be the CheckBox itself, or the cast throws.
		remember = ((CheckBox)v).isChecked();
	}


}
