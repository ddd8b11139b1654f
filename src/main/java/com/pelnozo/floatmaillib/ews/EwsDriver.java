/*
 * Talks to an EWS server by wrapping each operation in a SOAP envelope (call) and POSTing it
 * through an HTTP client built with both NTLM and Basic credentials. Answers are read with plain
 * string searches (success, first and a regex) rather than an XML parser. fetchMessages chains
 * subscribe, GetEvents and GetItem, and leaves the updated subscriptionId and watermark in public
 * fields for the caller to store and pass back into the constructor. Failures reach the registered
 * listeners through report, and the static email is shared by autodiscover, setEmail and
 * getDefaultUrl.
 */
package com.pelnozo.floatmaillib.ews;

import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Exchange Web Services client: SOAP over HTTP(S), logged in with NTLM (NtlmSchemeFactory) or
 * Basic, whichever the server asks for. Watches the inbox through a pull subscription (its id and
 * watermark are kept by the caller between checks) and sends mail.
 */
@SuppressWarnings("deprecation")
public class EwsDriver {
    static final String TAG = "EWS Driver";

    /** Hears what the driver reports: each call that failed, with the reason. */
    public interface EwsListener {
        void onError(String error);
    }

    /**
     * Every request shares this envelope, including the header that sets the requested server
     * version.
     */
    private static final String SOAP_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
            + "<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/></soap:Header><soap:Body>";
    private static final String SOAP_END = "</soap:Body></soap:Envelope>";
    private static final String INBOX = "<t:DistinguishedFolderId Id=\"inbox\"/>";
    /**
     * The pattern is non-greedy and uses DOTALL, so it spans line breaks and captures the Id of
     * the first ItemId after each NewMailEvent. The capture is still XML-escaped, which is why it
     * is unescaped and then escaped again when GetItem is built.
     */
    private static final Pattern NEW_MAIL = Pattern.compile("<t:NewMailEvent>.*?<t:ItemId Id=\"([^\"]*)\"", Pattern.DOTALL);

    /** The address the default URL is guessed from. */
    private static String email;

    public String subscriptionId;
    public String watermark;

    private final String serviceUrl;
    private final DefaultHttpClient client;
    /**
     * All calls of one instance share this context, so state the client keeps in it between
     * requests, such as authentication state, carries across them.
     */
    private final HttpContext context = new BasicHttpContext();
    private final List<EwsListener> listeners = new ArrayList<EwsListener>();

    public EwsDriver(String serviceUrl, String domain, String user, String password,
            String subscriptionId, String watermark, boolean acceptAllCerts) {
        this.serviceUrl = serviceUrl;
        this.subscriptionId = subscriptionId;
        this.watermark = watermark;
        this.client = newClient(domain, user, password, acceptAllCerts);
    }

    private static DefaultHttpClient newClient(String domain, String user, String password, boolean acceptAllCerts) {
        SSLSocketFactory ssl = SSLSocketFactory.getSocketFactory();
        // If the factory cannot be built, the default factory stays in place and the failure is
        // only logged.
        if (acceptAllCerts) {
            try {
                ssl = new TrustAllSocketFactory(null);
            } catch (Exception e) {
                Logger.error(TAG, "no TrustAllSocketFactory: " + e);
            }
        }
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // The layered-socket form, so that TrustAllSocketFactory's own sockets are the ones used.
        registry.register(new Scheme("https", ssl, 443));
        BasicHttpParams params = new BasicHttpParams();
        // The same AppConfig.timeoutMs limits both connecting and waiting for data.
        HttpConnectionParams.setConnectionTimeout(params, AppConfig.timeoutMs);
        HttpConnectionParams.setSoTimeout(params, AppConfig.timeoutMs);
        // NTLM comes first, so it is preferred when the server offers both schemes.
        params.setParameter(AuthPNames.TARGET_AUTH_PREF, Arrays.asList(AuthPolicy.NTLM, AuthPolicy.BASIC));

        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry), params);
        client.getAuthSchemes().register(AuthPolicy.NTLM, new NtlmSchemeFactory());
        // NTLM credentials apply only to the NTLM scheme, with no workstation and a null domain
        // sent as "". The Basic pair below matches every scope.
        client.getCredentialsProvider().setCredentials(
                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.NTLM),
                new NTCredentials(user, password, null, domain == null ? "" : domain));
        client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
        return client;
    }

    /**
     * Autodiscover (the plain-XML form): POSTs to the address's domain, then to autodiscover.<domain> (through
     * AppConfig.autodiscoverUrl). Returns the first EwsUrl of the first answer that has one, or "".
     */
    public static String autodiscover(String email, String domain, String user, String password,
            boolean acceptAllCerts) {
        // Storing the address here is what gives getDefaultUrl its value after an autodiscover.
        setEmail(email);
        // An address without '@' gives indexOf -1, so the whole string is used as the host.
        String host = email.substring(email.indexOf('@') + 1);
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">"
                + "<Request><EMailAddress>" + escape(email) + "</EMailAddress>"
                + "<AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a"
                + "</AcceptableResponseSchema></Request></Autodiscover>";
        DefaultHttpClient client = newClient(domain, user, password, acceptAllCerts);
        HttpContext context = new BasicHttpContext();
        // Hosts are tried in order. A non-200 status, a network error or a missing EwsUrl moves on
        // to the next host, and exceptions are logged only at debug level.
        for (String asked : new String[] { host, "autodiscover." + host }) {
            try {
                String url = first(post(client, context, String.format(AppConfig.autodiscoverUrl, asked), request), "EwsUrl");
                // An EwsUrl that is only whitespace counts as absent.
                if (url != null && url.trim().length() > 0) {
                    return url.trim();
                }
            } catch (Exception e) {
                Logger.debug(TAG, "autodiscover: " + e);
            }
        }
        return "";
    }

    public static void setEmail(String address) {
        email = address;
    }

    /** The EWS URL guessed from the address (https://mail.<domain>/EWS/Exchange.asmx), or "". */
    public static String getDefaultUrl() {
        // Returns "" until setEmail or autodiscover has stored an address that contains '@'.
        if (email == null || email.indexOf('@') < 0) {
            return "";
        }
        return "https://mail." + email.substring(email.indexOf('@') + 1) + "/EWS/Exchange.asmx";
    }

    public static void clearCache() {
        // Afterwards getDefaultUrl returns "" again.
        email = null;
    }

    public void addListener(EwsListener listener) {
        listeners.add(listener);
    }

    /** True when an authenticated call (GetFolder on the inbox) succeeds. */
    public boolean isConnected() {
        // Relies on getUnreadCount returning -1 for every failure. verify and checkAccount below
        // give the same result.
        return getUnreadCount() >= 0;
    }

    public boolean verify() {
        return isConnected();
    }

    public boolean checkAccount() {
        return isConnected();
    }

    /** The inbox's unread count, or -1 when the server can't be asked. */
    public int getUnreadCount() {
        String answer = call("<m:GetFolder><m:FolderShape><t:BaseShape>Default</t:BaseShape></m:FolderShape>"
                + "<m:FolderIds>" + INBOX + "</m:FolderIds></m:GetFolder>");
        // first returns null when the answer lacks t:UnreadCount, which also yields -1.
        String count = success(answer) ? first(answer, "t:UnreadCount") : null;
        return count == null ? -1 : Integer.parseInt(count.trim());
    }

    /**
     * The messages that arrived in the inbox since the watermark: subscribes when there is no
     * subscription id, subscribes again when the server no longer knows it, and leaves the new
     * subscription id and watermark in the public fields.
     */
    public LinkedList<EwsMessage> fetchMessages() {
        LinkedList<EwsMessage> messages = new LinkedList<EwsMessage>();
        // A subscription is created only when there is no id. If subscribing fails, an empty list
        // is returned.
        if ((subscriptionId == null || subscriptionId.length() == 0) && !subscribe()) {
            return messages;
        }
        String answer = getEvents();
        // A null answer means the transport failed and is not retried. A SOAP error, such as the
        // server no longer knowing the subscription, gets one new subscription and one retry.
        if (answer != null && !success(answer) && subscribe()) {
            answer = getEvents();
        }
        // success is false for null, so a failed or absent next batch ends the loop.
        while (success(answer)) {
            Matcher item = NEW_MAIL.matcher(answer);
            while (item.find()) {
                // One GetItem call per new-mail event. Items that the server does not return
                // successfully are left out without stopping the loop.
                String itemAnswer = call("<m:GetItem><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape></m:ItemShape>"
                        + "<m:ItemIds><t:ItemId Id=\"" + escape(unescape(item.group(1))) + "\"/></m:ItemIds></m:GetItem>");
                try {
                    if (success(itemAnswer)) {
                        messages.add(new EwsMessage(itemAnswer));
                    }
                } catch (RuntimeException e) {
                    // An item that can't be read is skipped, so the watermark still moves past it.
                    report("unreadable item: " + e);
                }
            }
            // Each event carries its watermark; the last one is where the next check starts.
            int last = answer.lastIndexOf("<t:Watermark>");
            // lastIndexOf and then first on the remaining text picks the final watermark in the
            // batch.
            if (last >= 0) {
                watermark = first(answer.substring(last), "t:Watermark");
            }
            // The next GetEvents uses the watermark just stored, so batches are read in order
            // until MoreEvents is no longer true.
            answer = answer.contains("<t:MoreEvents>true</t:MoreEvents>") ? getEvents() : null;
        }
        return messages;
    }

    /** Sends an HTML message (the body wrapped as MailUtils.sendEmail wraps it) and keeps a copy. */
    public void sendMessage(String to, String subject, String body) {
        // The whole HTML document is escaped below as the text content of the Body element.
        String text = "<html><head></head><body>" + body + "</body></html>";
        String answer = call("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:SavedItemFolderId>"
                + "<t:DistinguishedFolderId Id=\"sentitems\"/></m:SavedItemFolderId><m:Items><t:Message>"
                + "<t:Subject>" + escape(subject) + "</t:Subject><t:Body BodyType=\"HTML\">" + escape(text) + "</t:Body>"
                + "<t:ToRecipients><t:Mailbox><t:EmailAddress>" + escape(to) + "</t:EmailAddress></t:Mailbox></t:ToRecipients>"
                + "</t:Message></m:Items></m:CreateItem>");
        // The failure was already sent to the listeners by call. Throwing here also tells the
        // caller directly.
        if (!success(answer)) {
            throw new IllegalStateException("EWS: message to " + to + " not sent");
        }
    }

    /** A pull subscription on the inbox, from the watermark when there is one (else from now). */
    private boolean subscribe() {
        String answer = call("<m:Subscribe><m:PullSubscriptionRequest><t:FolderIds>" + INBOX + "</t:FolderIds>"
                + "<t:EventTypes><t:EventType>NewMailEvent</t:EventType></t:EventTypes>"
                + (watermark == null || watermark.length() == 0 ? "" : "<t:Watermark>" + escape(watermark) + "</t:Watermark>")
                + "<t:Timeout>1440</t:Timeout></m:PullSubscriptionRequest></m:Subscribe>");
        if (!success(answer)) {
            // A watermark the server refuses: subscribe from now.
            if (answer != null && watermark != null && watermark.length() > 0) {
                watermark = null;
                return subscribe();
            }
            return false;
        }
        // Both values come from the new answer and replace the old ones.
        subscriptionId = first(answer, "m:SubscriptionId");
        watermark = first(answer, "m:Watermark");
        return true;
    }

    private String getEvents() {
        // escape turns null into "", so a missing id or watermark is sent as an empty element.
        return call("<m:GetEvents><m:SubscriptionId>" + escape(subscriptionId) + "</m:SubscriptionId>"
                + "<m:Watermark>" + escape(watermark) + "</m:Watermark></m:GetEvents>");
    }

    /** The SOAP answer to one EWS operation, or null when the call failed. Errors are reported. */
    private String call(String operation) {
        // A SOAP error answer is still returned, not null, so callers such as subscribe can
        // inspect it. A missing ResponseCode is reported as "null" through String.valueOf.
        try {
            String answer = post(client, context, serviceUrl, SOAP_START + operation + SOAP_END);
            if (!success(answer)) {
                report(String.valueOf(first(answer, "m:ResponseCode")));
            }
            return answer;
        } catch (Exception e) {
            report(e.toString());
            return null;
        }
    }

    private void report(String error) {
        // Listeners are called synchronously on the calling thread, in the order they were added.
        for (EwsListener listener : listeners) {
            listener.onError(error);
        }
    }

    /** The answer to a POST of xml; any status but 200 throws. */
    private static String post(DefaultHttpClient client, HttpContext context, String url, String xml) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(xml, ContentType.create("text/xml", "utf-8")));
        HttpResponse response = client.execute(post, context);
        // The body is read before the status is checked, so the entity is consumed even for error
        // statuses.
        String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "utf-8");
        // Any status other than 200, such as 500, becomes an IOException, which call turns into a
        // null answer.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " from " + url);
        }
        return answer;
    }

    private static boolean success(String answer) {
        // This is a plain substring check, so an answer counts as a success when any element in it
        // carries ResponseClass="Success".
        return answer != null && answer.contains("ResponseClass=\"Success\"");
    }

    /** The text of the first element named tag, or null. */
    private static String first(String answer, String tag) {
        // Only the exact "<tag>" form matches, so an element written with attributes is not found.
        // Skipping tag.length() + 2 characters passes over the "<" and ">"; for t:UnreadCount that
        // is 15 characters.
        int start = answer == null ? -1 : answer.indexOf("<" + tag + ">");
        int end = start < 0 ? -1 : answer.indexOf("</" + tag + ">", start);
        return end < 0 ? null : unescape(answer.substring(start + tag.length() + 2, end));
    }

    private static String escape(String text) {
        // "&" is replaced first, so the entities added afterwards are not escaped again; "a<b"
        // becomes "a&lt;b".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
