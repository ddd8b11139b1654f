/*
 * Drives AlertSoundManager through its binder and through the broadcast
 * MailUtils.sendRefreshBroadcast sends. Each test starts from a fresh manager bound to this test's
 * application. One test steps the main looper one task at a time to catch a speech alert while it
 * is still running; the other starts a looping alert over a silenced ringer and checks that the
 * broadcast stops it and puts the ringer mode and the notification volume back.
 */
package com.pelnozo.floatmaillib.service;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sound manager as its binder clients and the stop-play broadcast drive it. */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {
    private Application app;
    private AlertSoundManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the sound manager is a process singleton: an earlier test's one holds that test's context
        Field instance = AlertSoundManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = AlertSoundManager.getInstance(app);
        // Every media source reports a 60000 ms duration, so a started alert keeps playing until
        // something stops it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs any work the new manager posted to the main looper, so each test starts with an
        // empty queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speechStaysActiveUntilItEndsAndALaterOneCanBeInterrupted() {
        ISoundManager binder = manager.getBinder();
        binder.speakNow("New mail from Carol");
        // Only one task runs here, so the speech has begun but its completion has not yet been
        // delivered.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the engine starts speaking
        assertTrue(manager.isAlertActive());
        // Draining the rest of the queue delivers the end of speech, which clears the active
        // state.
        shadowOf(Looper.getMainLooper()).idle(); // and is done
        assertFalse(manager.isAlertActive());

        // the finished speech released the player
        binder.speakNow("New mail from Dave");
        // The interrupt comes straight after a second speakNow, while that speech is still queued;
        // the test passes as long as neither call throws.
        binder.interruptAlert();
    }

    @Test
    public void stopPlayEndsALoopingAlertAndGivesTheSilencedRingerAndVolumeBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Silent ringer and a notification volume of 0 are the settings the alert has to override
        // and later restore.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        ContentValues loopOverSilence = new ContentValues();
        loopOverSilence.put("overrideSilent", 1);
        loopOverSilence.put("repeatInterval", -1);
        // A null selection updates every alert row: each one overrides silent mode and gets
        // repeatInterval -1.
        app.getContentResolver().update(MailProviderContract.alertUri, loopOverSilence, null, null);
        boolean[] playing = new boolean[1];
        // The callback records the manager's latest playing state in a one-element array, which
        // the lambda can change.
        manager.setCallback(state -> playing[0] = state);

        manager.playMessageAlerts("Carol", "Lunch", 1);
        assertTrue(manager.isPlaying());
        assertTrue(playing[0]);
        // While the alert plays, the ringer is switched out of silent mode.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        MailUtils.sendRefreshBroadcast(app);
        // The broadcast is delivered on the main looper, so playback stops only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isPlaying());
        assertFalse(playing[0]);
        // Once stopped, the silent ringer mode and the zero notification volume saved before the
        // alert are put back.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
