package com.pelnozo.floatmaillib.service.account;

/**
 * Hears what the EWS driver reports for an account thread. Shell until the issue "Exchange Web
 * Services accounts" fills it.
 */
public class EwsMessageListener {
    final AccountThread thread;

    EwsMessageListener(AccountThread thread) {
        this.thread = thread;
    }
}
