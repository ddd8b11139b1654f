package com.pelnozo.floatmaillib.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelnozo.ewsstub.EwsStubServer;
import com.pelnozo.floatmaillib.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/** The rules the EWS jobs rest on, against the stand-in Exchange server. */
@RunWith(RobolectricTestRunner.class)
public class EwsDriverTest {

    /**
     * android-all holds older copies of some org.apache.http classes, which Robolectric's sandbox
     * would load first; kept out of the sandbox (META-INF/services names this class), httpclient
     * 4.5's own run.
     */
    public static class HttpClientClasses extends AndroidConfigurer {
        public HttpClientClasses(ShadowProviders shadowProviders) {
            super(shadowProviders);
        }

        @Override
        public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
            super.configure(builder, interceptors);
            // The trailing dot matches the package prefix only, so no other package whose name
            // merely starts the same way is excluded.
            builder.doNotAcquirePackage("org.apache.http.");
        }
    }

    private EwsStubServer server;
    /**
     * Read when the test instance is built, before setUp replaces it, so tearDown can put the
     * static value back for later tests.
     */
    private final String savedAutodiscoverUrl = AppConfig.autodiscoverUrl;

    @Before
    public void setUp() throws Exception {
        server = new EwsStubServer("127.0.0.7");
        server.addMailbox("ann@example.test", "Ann Reader", "ann", "secret");
        AppConfig.autodiscoverUrl = server.autodiscoverUrl();
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.autodiscoverUrl = savedAutodiscoverUrl;
        // EwsDriver keeps static state across instances; clearing it keeps one test's results out
        // of the next.
        EwsDriver.clearCache();
    }

    @Test
    public void autodiscoverTakesTheEwsUrlOfTheFirstHostThatAnswers() {
        // Only this host answers, and the driver returns the EwsUrl from the first host that
        // answers.
        server.autodiscoverHosts = Collections.singleton("autodiscover.example.test");
        assertEquals(server.serviceUrl(), EwsDriver.autodiscover("ann@example.test", "", "ann", "secret", false));

        // An answer without an EwsUrl (address unknown there), then no answer: none found.
        server.autodiscoverHosts = Collections.singleton("example.test");
        // No EwsUrl from any host gives an empty string, not null, and getDefaultUrl still gives
        // the fixed fallback asserted below.
        assertEquals("", EwsDriver.autodiscover("nobody@example.test", "", "ann", "secret", false));
        assertEquals("https://mail.example.test/EWS/Exchange.asmx", EwsDriver.getDefaultUrl());
        // A wrong password gets no answer either.
        server.autodiscoverHosts = null;
        // A wrong password also ends in the empty string, the same as when no host answers.
        assertEquals("", EwsDriver.autodiscover("ann@example.test", "", "ann", "wrong", false));
    }

    @Test
    public void unknownSubscriptionIsRenewedFromTheWatermark() {
        server.deliver("ann@example.test", "Bob", "bob@example.test", "Missed", "text", false, false);
        // Starts from a subscription id the server does not know and watermark "0". The server
        // answers ErrorSubscriptionNotFound, which reaches the listener, and the driver subscribes
        // again from that watermark. The message delivered before the fetch is still returned.
        EwsDriver driver = new EwsDriver(server.serviceUrl(), "", "ann", "secret", "expired-id", "0", false);
        final List<String> errors = new ArrayList<String>();
        driver.addListener(new EwsDriver.EwsListener() {
            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });

        LinkedList<EwsMessage> messages = driver.fetchMessages();

        assertEquals(1, messages.size());
        assertEquals("Missed", messages.get(0).subject);
        assertNotEquals("expired-id", driver.subscriptionId);
        // One item was delivered since "0", so the watermark moves on to "1".
        assertEquals("1", driver.watermark);
        assertEquals(Arrays.asList("ErrorSubscriptionNotFound"), errors);
    }

    @Test
    public void getItemAnswerFillsTheMessage() throws Exception {
        // With a null id and watermark the first fetch subscribes afresh and finds nothing. The
        // second driver is built from this one's subscriptionId and watermark, so those two
        // strings alone carry the subscription over.
        EwsDriver driver = new EwsDriver(server.serviceUrl(), "", "ann", "secret", null, null, false);
        assertTrue(driver.fetchMessages().isEmpty());
        server.deliver("ann@example.test", "Bob & Co", "bob@example.test", "Q&A <draft>", "<p>Numbers</p>", true, true);

        EwsMessage message = new EwsDriver(server.serviceUrl(), "", "ann", "secret",
                driver.subscriptionId, driver.watermark, false).fetchMessages().getFirst();

        assertEquals("Bob & Co", message.from.get("Name"));
        assertEquals("bob@example.test", message.from.get("Address"));
        assertEquals("Q&A <draft>", message.getMessage().getSubject());
        assertEquals("Bob & Co", ((InternetAddress) message.getMessage().getFrom()[0]).getPersonal());
        // The subject and sender name come back unescaped, but the body keeps the markup as
        // entities; html and highPriority come from the two true arguments of deliver.
        assertEquals("&lt;p&gt;Numbers&lt;/p&gt;", message.body);
        assertTrue(message.html);
        assertTrue(message.highPriority);
        assertFalse(message.read);
        assertEquals("ann@example.test", ((java.util.Map) message.recipients.getFirst()).get("Address"));
    }
}
