/*
 * Asks the user to choose a host type and reports it as an int. onCreateView wires the two choice
 * buttons to ExchangeWebServicesClickListener and ImapClickListener, which call
 * onExchangeTypeSelected when a listener is set. It wires Cancel to ExchangeCancelClickListener.
 * The dialog does not dismiss itself after a choice; that is left to the listener.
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

public class ExchangeDialog extends AdDialogFragment {

    public static interface ExchangeListener {
        public abstract void onCancelled(DialogFragment dialogfragment);
        /**
         * type is 3 from btn_exchange_web_services and 1 from btn_imap. No other value is sent from
         * this dialog.
         */
        public abstract void onExchangeTypeSelected(DialogFragment dialogfragment, int type);
    }

    static final String TAG = ExchangeDialog.class.getName();
    /**
     * May be null; the choice buttons then do nothing, and Cancel dismisses the dialog itself.
     */
    ExchangeListener listener;

    public ExchangeDialog() {
    }

    public void setListener(ExchangeListener exchangelistener) {
        listener = exchangelistener;
    }

    /**
     * Sets the listener field directly; setListener can replace it later.
     */
    public static ExchangeDialog newInstance(ExchangeListener exchangelistener) {
        ExchangeDialog exchangedialog = new ExchangeDialog();
        exchangedialog.listener = exchangelistener;
        return exchangedialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        // The layout must contain btn_exchange_web_services, btn_imap and btn_cancel, because each
        // lookup is used without a null check.
        View view = layoutinflater.inflate(AppResources.Layouts.dialog_exchange, viewgroup, false);
        getDialog().setTitle(AppResources.Strings.choose_host_type);
        Button button = (Button) view.findViewById(AppResources.Ids.btn_exchange_web_services);
        button.setOnClickListener(new ExchangeWebServicesClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_imap);
        button.setOnClickListener(new ImapClickListener(this));
        button = (Button) view.findViewById(AppResources.Ids.btn_cancel);
        button.setOnClickListener(new ExchangeCancelClickListener(this));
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
