package com.pelnozo.floatmaillib.ews;

import com.pelnozo.floatmaillib.service.account.EwsMessageListener;

import java.util.LinkedList;

/**
 * Exchange Web Services client. Shell until the issue "Exchange Web Services accounts" fills it.
 */
public class EwsDriver {
    private static final String TODO = "filled by the issue \"Exchange Web Services accounts\"";

    public String subscriptionId;
    public String watermark;

    public EwsDriver(String serviceUrl, String domain, String user, String password,
            String subscriptionId, String watermark, boolean acceptAllCerts) {
        throw new UnsupportedOperationException(TODO);
    }

    public static String autodiscover(String email, String domain, String user, String password,
            boolean acceptAllCerts) {
        throw new UnsupportedOperationException(TODO);
    }

    public static void setEmail(String email) {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getDefaultUrl() {
        throw new UnsupportedOperationException(TODO);
    }

    public static void clearCache() {
        throw new UnsupportedOperationException(TODO);
    }

    public void addListener(EwsMessageListener listener) {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException(TODO);
    }

    public int getUnreadCount() {
        throw new UnsupportedOperationException(TODO);
    }

    public LinkedList<EwsMessage> fetchMessages() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean verify() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean checkAccount() {
        throw new UnsupportedOperationException(TODO);
    }

    public void sendMessage(String to, String subject, String body) {
        throw new UnsupportedOperationException(TODO);
    }
}
