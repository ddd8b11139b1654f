/*
 * Shows the bundled release notes in a WebView, with the app's version in the title. onCreateView
 * inflates the layout into the view field and wires OK to ReleaseNotesOkClickListener.
 * onActivityCreated runs after it, loads the HTML asset and installs ReleaseNotesWebViewClient,
 * which reveals the page and the OK button once loading finishes. onDestroy destroys the WebView.
 */
package com.pelnozo.floatmaillib.dialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;

public class ReleaseNotesDialog extends AdDialogFragment {

    private static final String TAG = ReleaseNotesDialog.class.getName();
    /**
     * Shared with ReleaseNotesWebViewClient, which toggles views inside it; set in onCreateView.
     */
    View view;
    private WebView webView;

    public ReleaseNotesDialog() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having already filled the view field, which the fragment
        // lifecycle does before this call.
        webView = (WebView) view.findViewById(AppResources.Ids.wbv);
        webView.loadUrl("file:///android_asset/release_notes.html");
        webView.setWebViewClient(new ReleaseNotesWebViewClient(this));
    }

    public static ReleaseNotesDialog newInstance() {
        return new ReleaseNotesDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        view = layoutinflater.inflate(AppResources.Layouts.dialog_upgrade, viewgroup, false);
        // A fallback title, replaced just below when the package version can be read. If that
        // lookup throws NameNotFoundException, this title stays.
        getDialog().setTitle(AppResources.Strings.choose_host_type);
        PackageManager packagemanager = getActivity().getPackageManager();
        try {
            PackageInfo packageinfo = packagemanager.getPackageInfo(getActivity().getPackageName(), 0);
            // For example, a release_notes string "Release notes" and versionName "2.1" give the
            // title "Release notes 2.1".
            getDialog().setTitle(getString(AppResources.Strings.release_notes) + " " + packageinfo.versionName);
        } catch(android.content.pm.PackageManager.NameNotFoundException namenotfoundexception) {
            namenotfoundexception.printStackTrace();
        }
        Button button = (Button) view.findViewById(AppResources.Ids.btn_okay);
        button.setOnClickListener(new ReleaseNotesOkClickListener(this));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Errors are ignored, for example when webView was never set because onActivityCreated
            // did not run.
            webView.destroy();
        } catch(Exception exception) {}
    }
}
