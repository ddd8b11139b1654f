/*
 * Tests the Logger rules the log screen depends on. A recorder Listener keeps the streamed lines
 * that carry this test's tag, and readLog returns the stored log, which the test filters by the
 * same tag. With verbose off, debug lines must be missing from both the log and the stream, and
 * setting a null listener must stop delivery. restoreLogger resets verbose and the listener after
 * each test.
 */
package com.pelnozo.floatmaillib.log;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Logger rules the log screen rests on: the verbose filter and the listener. */
@RunWith(RobolectricTestRunner.class)
public class LoggerRulesTest {
    private static final String TAG = "LoggerRulesTest";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> streamed = new ArrayList<String>();
    private final Logger.Listener recorder = new Logger.Listener() {
        @Override
        public void onLogLine(String line) {
            // Only lines with this test's tag count, so logging from other code does not change
            // the count.
            if (line.contains("/" + TAG + ": ")) { // the first-run setup may log from its thread
                streamed.add(line);
            }
        }
    };

    @After
    public void restoreLogger() {
        Logger.setVerboseLevel(context, Logger.VERBOSE_ON);
        Logger.setLogListener(context, null);
    }

    @Test
    public void verboseOffDropsDebugLinesFromTheLogAndTheStream() {
        Logger.setLogListener(context, recorder);
        Logger.setVerboseLevel(context, Logger.VERBOSE_OFF);
        String dropped = "debug while off " + System.nanoTime();
        Logger.debug(TAG, dropped);
        Logger.info(TAG, "info while off");
        Logger.setVerboseLevel(context, Logger.VERBOSE_ON);
        Logger.debug(TAG, "debug while on");

        List<String> log = new ArrayList<String>();
        // readLog returns the newest line first, so index 0 is the last line logged, "debug while
        // on".
        for (String line : Logger.readLog(context, null)) {
            if (line.contains("/" + TAG + ": ")) {
                log.add(line);
            }
        }
        assertTrue(log.get(0).endsWith("D/" + TAG + ": debug while on"));
        assertTrue(log.get(1).endsWith("I/" + TAG + ": info while off"));
        assertFalse(log.toString().contains(dropped));
        // The stream got two lines, info while off and debug while on; debug while off was dropped
        // there too.
        assertEquals(2, streamed.size());
    }

    @Test
    public void aNullListenerStopsTheStream() {
        // Passing the recorder to readLog also sets it as the listener, so the next line is
        // streamed.
        Logger.readLog(context, recorder);
        Logger.info(TAG, "streamed");
        Logger.setLogListener(context, null);
        Logger.info(TAG, "not streamed");
        // Only the line logged before the listener was cleared was streamed.
        assertEquals(1, streamed.size());
        assertTrue(streamed.get(0).endsWith("streamed"));
    }
}
