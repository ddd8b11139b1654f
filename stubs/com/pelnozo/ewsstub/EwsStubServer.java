// Stand-in for an Exchange server (Exchange Web Services and autodiscover), for tests and runs; not a real Exchange server.
package com.pelnozo.ewsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * A small Exchange server on the JDK's HTTP server (plain HTTP): EWS at /EWS/Exchange.asmx
 * (GetFolder, Subscribe, GetEvents, GetItem, CreateItem) and autodiscover at
 * [/host]/autodiscover/autodiscover.xml, from mailboxes held in memory. Every request needs an NTLM
 * login, as Exchange asks for: the client's LMv2 response is checked against the mailbox's password,
 * and the login holds for the connection. A mailbox's inbox is also its event log: item n is the
 * NewMailEvent with watermark n + 1.
 */
public class EwsStubServer {

    /** One message in an inbox. */
    public static class Item {
        public final String id = UUID.randomUUID().toString();
        public final String fromName, fromAddress, subject, body;
        public final boolean html, high;

        Item(String fromName, String fromAddress, String subject, String body, boolean html, boolean high) {
            this.fromName = fromName;
            this.fromAddress = fromAddress;
            this.subject = subject;
            this.body = body;
            this.html = html;
            this.high = high;
        }
    }

    private static class Mailbox {
        String address, name, user, password;
        final List<Item> inbox = new ArrayList<Item>();
    }

    private static final int NTLM_FLAGS = 0x00000201; // unicode, NTLM
    private static final int EVENTS_PER_ANSWER = 10;
    private static final Pattern OPERATION = Pattern.compile("<(?:\\w+:)?(GetFolder|Subscribe|GetEvents|GetItem|CreateItem)[\\s>]");

    /** Host names whose autodiscover answers (asked through the first path segment); null: every host. */
    public volatile Set<String> autodiscoverHosts;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Mailbox> mailboxes = new HashMap<String, Mailbox>();
    private final Map<String, Mailbox> subscriptions = new HashMap<String, Mailbox>();
    private final Map<String, Type2Message> challenges = new HashMap<String, Type2Message>();
    private final Map<String, Mailbox> logins = new HashMap<String, Mailbox>();

    /** Starts serving on the address given, on a free port. */
    public EwsStubServer(String address) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String serviceUrl() {
        return base() + "/EWS/Exchange.asmx";
    }

    /** The autodiscover URL with %s for the host asked (for AppConfig.autodiscoverUrl). */
    public String autodiscoverUrl() {
        return base() + "/%s/autodiscover/autodiscover.xml";
    }

    private String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public synchronized void addMailbox(String address, String name, String user, String password) {
        Mailbox box = new Mailbox();
        box.address = address;
        box.name = name;
        box.user = user;
        box.password = password;
        mailboxes.put(address.toLowerCase(), box);
    }

    /** Puts a message into a mailbox's inbox, as mail arriving from outside does. */
    public synchronized void deliver(String to, String fromName, String fromAddress, String subject, String body, boolean html, boolean high) {
        mailboxes.get(to.toLowerCase()).inbox.add(new Item(fromName, fromAddress, subject, body, html, high));
    }

    public synchronized List<Item> inbox(String address) {
        return new ArrayList<Item>(mailboxes.get(address.toLowerCase()).inbox);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.split("/");
        if (path.endsWith("/autodiscover/autodiscover.xml")) {
            if (autodiscoverHosts != null && (segments.length < 4 || !autodiscoverHosts.contains(segments[1]))) {
                reply(exchange, 404, "");
            } else if (login(exchange) != null) {
                reply(exchange, 200, autodiscover(value(request, "EMailAddress")));
            }
        } else if (!path.equalsIgnoreCase("/EWS/Exchange.asmx")) {
            reply(exchange, 404, "");
        } else {
            Mailbox who = login(exchange);
            if (who != null) {
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body"
                        + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                        + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
                        + ews(who, request) + "</s:Body></s:Envelope>");
            }
        }
    }

    /** The mailbox logged in on this connection, or null after answering 401 (NTLM handshake). */
    private Mailbox login(HttpExchange exchange) throws IOException {
        String connection = exchange.getRemoteAddress().toString();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null && logins.containsKey(connection)) {
            return logins.get(connection);
        }
        logins.remove(connection);
        byte[] token = auth != null && auth.startsWith("NTLM ") ? Base64.decode(auth.substring(5).trim()) : new byte[0];
        if (token.length > 8 && token[8] == 1) {
            byte[] challenge = new byte[8];
            random.nextBytes(challenge);
            Type2Message type2 = new Type2Message(NTLM_FLAGS, challenge, null);
            challenges.put(connection, type2);
            exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM " + Base64.encode(type2.toByteArray()));
            reply(exchange, 401, "");
            return null;
        }
        Type2Message type2 = challenges.remove(connection);
        if (token.length > 8 && token[8] == 3 && type2 != null) {
            Type3Message type3 = new Type3Message(token);
            // Only the LMv2 response is compared, so a client that leaves the LM field empty or
            // zeroed and relies on its NTLMv2 response alone is refused here, whereas a Windows
            // server also accepts the NTLMv2 response.
            byte[] lm = type3.getLMResponse();
            for (Mailbox box : mailboxes.values()) {
                if (box.user.equalsIgnoreCase(type3.getUser()) && lm != null && lm.length == 24 && Arrays.equals(lm,
                        Type3Message.getLMv2Response(type2, type3.getDomain(), type3.getUser(), box.password, Arrays.copyOfRange(lm, 16, 24)))) {
                    logins.put(connection, box);
                    return box;
                }
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM");
        reply(exchange, 401, "");
        return null;
    }

    private String autodiscover(String email) {
        Mailbox box = email == null ? null : mailboxes.get(email.toLowerCase());
        String response = box == null
                ? "<Error><ErrorCode>500</ErrorCode><Message>The e-mail address cannot be found.</Message></Error>"
                : "<User><DisplayName>" + escape(box.name) + "</DisplayName></User><Account><AccountType>email</AccountType>"
                        + "<Action>settings</Action><Protocol><Type>EXCH</Type><Server>" + server.getAddress().getHostString()
                        + "</Server><EwsUrl>" + escape(serviceUrl()) + "</EwsUrl></Protocol></Account>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
                + "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a\">"
                + response + "</Response></Autodiscover>";
    }

    private String ews(Mailbox who, String request) {
        Matcher operation = OPERATION.matcher(request);
        if (!operation.find()) {
            return "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown operation</faultstring></s:Fault>";
        }
        String name = operation.group(1);
        if (name.equals("GetFolder")) {
            // Nothing here marks an item read: every item counts as unread.
            return answer(name, "NoError", "<m:Folders><t:Folder><t:FolderId Id=\"inbox\"/><t:DisplayName>Inbox</t:DisplayName>"
                    + "<t:TotalCount>" + who.inbox.size() + "</t:TotalCount><t:ChildFolderCount>0</t:ChildFolderCount>"
                    + "<t:UnreadCount>" + who.inbox.size() + "</t:UnreadCount></t:Folder></m:Folders>");
        }
        if (name.equals("Subscribe")) {
            String from = value(request, "Watermark");
            int start = from == null ? who.inbox.size() : watermark(who, from);
            if (start < 0) {
                return answer(name, "ErrorInvalidWatermark", "");
            }
            String id = UUID.randomUUID().toString();
            // Subscriptions here never expire and ignore the folders and event types in the
            // request, always following new mail in the inbox, whereas Exchange follows what was
            // asked and drops a pull subscription that goes unpolled past its timeout.
            subscriptions.put(id, who);
            return answer(name, "NoError", "<m:SubscriptionId>" + id + "</m:SubscriptionId><m:Watermark>" + start + "</m:Watermark>");
        }
        if (name.equals("GetEvents")) {
            String id = value(request, "SubscriptionId");
            if (subscriptions.get(id) != who) {
                return answer(name, "ErrorSubscriptionNotFound", "");
            }
            int start = watermark(who, value(request, "Watermark"));
            if (start < 0) {
                return answer(name, "ErrorInvalidWatermark", "");
            }
            int end = Math.min(who.inbox.size(), start + EVENTS_PER_ANSWER);
            StringBuilder events = new StringBuilder();
            for (int i = start; i < end; i++) {
                // Every event gets the same fixed time stamp and change key, whereas Exchange
                // reports when the event happened and the item's current change key.
                events.append("<t:NewMailEvent><t:Watermark>").append(i + 1).append("</t:Watermark><t:TimeStamp>2024-01-01T00:00:00Z</t:TimeStamp>")
                        .append("<t:ItemId Id=\"").append(who.inbox.get(i).id).append("\" ChangeKey=\"CQAAAA==\"/>")
                        .append("<t:ParentFolderId Id=\"inbox\" ChangeKey=\"AQAAAA==\"/></t:NewMailEvent>");
            }
            if (start == end) {
                events.append("<t:StatusEvent><t:Watermark>").append(start).append("</t:Watermark></t:StatusEvent>");
            }
            return answer(name, "NoError", "<m:Notification><t:SubscriptionId>" + id + "</t:SubscriptionId><t:PreviousWatermark>"
                    + start + "</t:PreviousWatermark><t:MoreEvents>" + (end < who.inbox.size()) + "</t:MoreEvents>"
                    + events + "</m:Notification>");
        }
        if (name.equals("GetItem")) {
            // Only the first ItemId is looked up, and the answer always says IsRead false, whereas
            // Exchange answers every ItemId in the request and reports each item's read state.
            Matcher id = Pattern.compile("<t:ItemId Id=\"([^\"]*)\"").matcher(request);
            String wanted = id.find() ? unescape(id.group(1)) : "";
            for (Item item : who.inbox) {
                if (item.id.equals(wanted)) {
                    return answer(name, "NoError", "<m:Items><t:Message><t:ItemId Id=\"" + item.id + "\" ChangeKey=\"CQAAAA==\"/>"
                            + "<t:Subject>" + escape(item.subject) + "</t:Subject>"
                            + "<t:Body BodyType=\"" + (item.html ? "HTML" : "Text") + "\">" + escape(item.body) + "</t:Body>"
                            + "<t:Importance>" + (item.high ? "High" : "Normal") + "</t:Importance>"
                            + "<t:ToRecipients><t:Mailbox><t:Name>" + escape(who.name) + "</t:Name><t:EmailAddress>"
                            + escape(who.address) + "</t:EmailAddress></t:Mailbox></t:ToRecipients><t:IsRead>false</t:IsRead>"
                            + "<t:From><t:Mailbox><t:Name>" + escape(item.fromName) + "</t:Name><t:EmailAddress>"
                            + escape(item.fromAddress) + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox></t:From>"
                            + "</t:Message></m:Items>");
                }
            }
            return answer(name, "ErrorItemNotFound", "");
        }
        // CreateItem with SendAndSaveCopy: delivered to each recipient held here.
        Matcher body = Pattern.compile("<t:Body BodyType=\"(\\w+)\">(.*?)</t:Body>", Pattern.DOTALL).matcher(request);
        boolean hasBody = body.find();
        Matcher recipients = Pattern.compile("<t:ToRecipients>(.*?)</t:ToRecipients>", Pattern.DOTALL).matcher(request);
        // Only the first ToRecipients block counts and MessageDisposition is never read, so Cc and
        // Bcc recipients get nothing, no copy is saved for the sender and even a SaveOnly request
        // delivers, unlike Exchange; recipients with no mailbox here are dropped without any
        // report.
        Matcher to = Pattern.compile("<t:EmailAddress>(.*?)</t:EmailAddress>").matcher(recipients.find() ? recipients.group(1) : "");
        while (to.find()) {
            Mailbox box = mailboxes.get(unescape(to.group(1)).toLowerCase());
            if (box != null) {
                box.inbox.add(new Item(who.name, who.address, value(request, "Subject"),
                        hasBody ? unescape(body.group(2)) : "", hasBody && body.group(1).equals("HTML"), false));
            }
        }
        return answer(name, "NoError", "<m:Items/>");
    }

    private static String answer(String operation, String code, String content) {
        String status = code.equals("NoError") ? "Success\">" : "Error\"><m:MessageText>" + code + "</m:MessageText>";
        return "<m:" + operation + "Response><m:ResponseMessages><m:" + operation + "ResponseMessage ResponseClass=\""
                + status + "<m:ResponseCode>" + code + "</m:ResponseCode>" + content + "</m:" + operation
                + "ResponseMessage></m:ResponseMessages></m:" + operation + "Response>";
    }

    /** The event index a watermark stands for, or -1 when it isn't one of this mailbox's. */
    private static int watermark(Mailbox box, String watermark) {
        try {
            int index = Integer.parseInt(watermark);
            // Watermarks here are plain inbox indexes from 0 to the inbox size, where Exchange
            // hands out opaque strings.
            return index >= 0 && index <= box.inbox.size() ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The text of the first element with this local name (any prefix), or null. */
    private static String value(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
