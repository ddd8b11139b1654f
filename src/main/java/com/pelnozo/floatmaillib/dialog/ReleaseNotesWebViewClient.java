/*
 * Reveals the release notes once the WebView finishes loading a page: the OK button and the
 * WebView become visible, and the progress indicator is removed from the layout.
 */
package com.pelnozo.floatmaillib.dialog;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnozo.floatmaillib.AppResources;

class ReleaseNotesWebViewClient extends WebViewClient {

    final ReleaseNotesDialog dialog;

    ReleaseNotesWebViewClient(ReleaseNotesDialog releasenotesdialog) {
        super();
        dialog = releasenotesdialog;
    }

    /**
     * Reads the dialog's view field, which onCreateView set before the page load began.
     */
    @Override
    public void onPageFinished(WebView webview, String url) {
        dialog.view.findViewById(AppResources.Ids.btn_okay).setVisibility(View.VISIBLE);
        dialog.view.findViewById(AppResources.Ids.wbv).setVisibility(View.VISIBLE);
        dialog.view.findViewById(AppResources.Ids.prb).setVisibility(View.GONE);
    }
}
