/*
 * Bridges EWS driver errors into the app log under AccountThread's tag, labelled with the owning
 * account so failures from several accounts can be told apart.
 */
package com.pelnozo.floatmaillib.service.account;

import com.pelnozo.floatmaillib.ews.EwsDriver;
import com.pelnozo.floatmaillib.log.Logger;

/**
 * Hears what the EWS driver reports for an account thread: each failed call goes to the log with
 * the account's description.
 */
public class EwsMessageListener implements EwsDriver.EwsListener {
    final AccountThread thread;

    EwsMessageListener(AccountThread thread) {
        this.thread = thread;
    }

    @Override
    public void onError(String error) {
        Logger.warning(AccountThread.TAG, "EWS [" + thread.getDescription() + "]: " + error);
    }
}
