package com.pelnozo.floatmaillib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelnozo.floatmaillib.AppConfig;
import com.pelnozo.floatmaillib.MailUtils;
import com.pelnozo.floatmaillib.log.Logger;
import com.pelnozo.floatmaillib.provider.MailProviderContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manage MediaPlayer and other alert service.
 *
 */
public class AlertSoundManager { 
	static final String TAG = AlertSoundManager.class.getName(); 

    private boolean muted = false;
    private boolean paused = false;

	private PlaybackCallback callback;

	/**
	 * Callback notified when playback starts or stops.
	 */
	interface PlaybackCallback { public void onPlay(boolean state);}

    /**
     * Pauses playback during phone calls.
     */
    private PhoneCallListener phoneListener;      // Telephony callbacks
	
	
    public void setCallback(PlaybackCallback callback) {
    	this.callback = callback;
    }
	
    
    //===== Singleton =====
    private static AlertSoundManager instance = null;
    private static int instanceCount = 0;
    
    /**
     * Get reference to the single instance of SoundManager.   
     * @param context
     * @return
     */
    public synchronized static AlertSoundManager getInstance(Context context) {    	
    	// Only the first caller's context is kept. Later calls return the same instance and ignore
    	// their argument.
    	if (instance == null) 
    		instance = new AlertSoundManager(context);      	
    	
    	return  instance;	 
    }
    
    // ==================== Singleton end ==================== 
    

    private Context context = null;         // Application context
    /**
     * onRepeatAlarm looks alerts up here by id and removes each one once its repeats run out.
     */
    static private LinkedList alerts  =  new LinkedList();  // Alerts queue 
    static private int lastAlertId = 0;  // the id of the last alert queued
    
    
    /**
     * releaseMediaPlayer sets this to null, and playAlert creates a new player when it finds null.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer(); 
    
	private boolean alertActive = false;     // Play now pressed 

	
	// Alert playback properties
	private int savedVolume = -1;         // Original volume, -1 for not set
	private int savedRingerMode = -1;     // Original ringer mode, -1 for not set
	/**
	 * Keys are sound paths and values are Long times from elapsedRealtime. canPlay uses them to
	 * space out repeats of the same sound.
	 */
	private Hashtable lastPlayed = new Hashtable();// Path:last play time, long
	/**
	 * Guarded by alertLock. Only speech alerts that arrive while something plays are added, and
	 * each finished playback takes one off the front.
	 */
	private ArrayList pendingRepeats = new ArrayList();   // Alerts to repeat
	private boolean forceAudible;				// Set when play now pressed
		
	private Object alertLock = new Object();
	
	private boolean soundEnabled = true;
	private AudioManager audioManager;

	private TextToSpeech tts;
	
	/**
	 * Private constructor to avoid accidental instantiation.
	 */
	private AlertSoundManager(Context context) {
    	this.context = context;
    	// Speaker
    	tts = new TextToSpeech(this.context, null);
    	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }
		
	
	/**
	 * Start listening for phone calls and other events that should pause
	 * play back.  
	 */
	public void start() {
		Log.i(TAG, "MusicServicce::onCreate()");
	    phoneListener = new PhoneCallListener();
	    phoneListener.startListening();
	}

	
	/**
	 * Stop listening for telephony events.
	 */
	public void stop() {
		Log.i(TAG, "MusicServicce::onCreate()");
		if (phoneListener != null) {
			phoneListener.stopListening();
		}
	}

	
	/**
	 * Release resource associated with the media player.
	 */
	private void releaseMediaPlayer() {
    	if (mediaPlayer != null) {
    		if (mediaPlayer.isPlaying()) 
    			mediaPlayer.stop(); 
    		mediaPlayer.release(); 
    		mediaPlayer = null;
    	}
    }
	
	
	public boolean isActive() {
		boolean active = isPlaying(); 
		active = (active || hasQueuedAlerts());
		active = active || (tts != null && tts.isSpeaking());
		return active;
	}

	/**
	 * Enable or disable sound playback.
	 */
	public void setSoundEnabled(boolean enable) {
		soundEnabled = enable;
	}

	
    //===== Alert play back =====
	
	/**
	 * Return true if there are alerts in the queue.
	 */
	public boolean hasQueuedAlerts() { return (alerts.size() > 0); }
	
		
	/**
	 * Clear queued alerts, cancel repeats and stop a looping alert sound.  
	 */
	public void stopAll() { 
		// Clears the queue and the repeat alarm. Only a looping sound is stopped; a one-shot sound
		// plays to its end. A stopped sound gives back the ringer mode and volume it changed.
		alerts.clear();
		cancelRepeat();	
		// Stop looping sound
		if (mediaPlayer != null && mediaPlayer.isLooping()) {
			mediaPlayer.stop();
			releaseMediaPlayer();  			
			restoreVolume();
			if (callback != null)
				callback.onPlay(false);
		}
	}  
	

    // ===== Media Player ===== 

    /**
     * Convenience to prepare a sound file for playing.  
     * @param path Path of the sound in the assets if asset is true, otherwise
     * the path of the sound file.
     * @param asset If true, the sound is read from the assets, otherwise from a file.
     * @return True if the player was prepared.
     */
    private boolean playFile(String path, boolean asset) {
    	boolean returnValue = true;
    	try {
    		// A null or empty path returns false without touching the player or calling the
    		// callback.
    		if (TextUtils.isEmpty(path)) {
    			returnValue = false;
    		} else {
    			if (callback != null) 
    				callback.onPlay(true);
    			
    			// The old player is released before the new one replaces it, which frees its
    			// native resources.
    			if (mediaPlayer != null) { 
    				mediaPlayer.release();
    			}
    			// Create player and set stream properties.  
    			mediaPlayer = new  MediaPlayer();
    			mediaPlayer.reset();

    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
    			// A partial wake lock keeps the CPU running while the sound plays with the screen
    			// off. It needs the WAKE_LOCK permission.
    			mediaPlayer.setWakeMode(context,
    					PowerManager.PARTIAL_WAKE_LOCK); 					
    			FileInputStream fis = null;
    			AssetFileDescriptor afd = null;
    			File file = null;
    			if (asset) {
    				AssetManager manager = context.getAssets();
    				// Asset descriptors point into the package file, so the start offset and
    				// length must go with the descriptor.
    				afd = manager.openFd(path); 
    				mediaPlayer.setDataSource(afd.getFileDescriptor(),
    						afd.getStartOffset(), afd.getLength()); 	
    				afd.close();
    			} else {
    				file = new File(path);
    				fis = new FileInputStream(file);
    				mediaPlayer.setDataSource(fis.getFD());  
    				fis.close();
    			}
    			// prepare is synchronous, so the player is ready on return and callers can start
    			// it at once.
    			mediaPlayer.prepare(); 
    			mediaPlayer.setOnCompletionListener(new CompletionListener(this));
    			mediaPlayer.setOnPreparedListener(new PreparedListener(this));
    			mediaPlayer.setOnErrorListener(new ErrorListener(this)); 
    		}

    	} catch (IOException e) {
    		// If opening or preparing fails, the player is released and nulled, the callback gets
    		// false, and any pending speech alert is played.
    		onPlaybackFinished();
    		returnValue = false;
    	}
    	          
        return returnValue;
    } // playFile() end

	
	/**
	 * Final cleanup for the MediaPlayer after play completes, whether
	 * successful or not.  
	 */
	final void onPlaybackFinished() {
		if (alertActive) {
			alertActive = false;
		}
		releaseMediaPlayer();
		if (callback != null)
			callback.onPlay(false);
		
		// Restore ringer mode and volume before playing any pending alert.
		restoreVolume();
		// Volume is restored before the next alert plays, so that alert's overrideSilent or
		// makeAudible saves the user's settings rather than the boosted ones.
		synchronized (alertLock) {
			// Play any pending queued alert
			if (pendingRepeats.size() > 0) {
				// Only one alert is taken here; the next is taken when this one finishes.
				Alert alert = (Alert) pendingRepeats.remove(0);
				playAlert(alert);
			}
		}
	}
	
	/**
	 * Helper to restore ringer mode and volume changed for an alert. 
	 */
	private void restoreVolume() {
		if(savedRingerMode >= 0) {
			audioManager.setRingerMode(savedRingerMode);
			savedRingerMode = -1;
		}
		if(savedVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, 0);
			savedVolume = -1;
		}
	}
    
	/**
	 * Play an alert from User Defined Alert type.  If sound enabled, it includes
	 * playing the file.  If vibrate, issues a system notification.
	 * @param Alert to play
	 * @return True if alert was played
	 */
	private boolean playAlert(Alert alert) {
		boolean result = false;
		if(alert == null) 
			/* Nothing */;
		else {
			if(mediaPlayer == null) {				
				Logger.error(TAG, "SoundManager playing alert after closed");
				mediaPlayer = new MediaPlayer();
			}
			
			// Cleared because this is a queued alert, not play now, so interruptAlert will not
			// stop it.
			alertActive = false;  
			// Checks run in this order: sound disabled, types 1 and 2, busy, then the per-path
			// throttle. The first match drops the alert, except speech while busy.
			if (!soundEnabled) {
				Logger.info(TAG, "Not playing: " + alert.label + 
								"-- MediaPlayer disabled");
			}
			else if (alert.type == 1 || 
					 alert.type == 2) {
				Log.w(TAG, "unplayable alert passed");
			} 
			else if(isPlaying()) {  // only one at a time
				Logger.info(TAG, "Not playing: " + alert.label + 
								 "-- MediaPlayer active");
				// Text to speech needs to get queued for speaking later				
				if (alert.type == 32) {
					// Only speech is queued; any other alert arriving while busy is dropped.
					synchronized (alertLock) {
						pendingRepeats.add(alert);
					} 
				}
			}
			// abandon if it hasn't been long enough
			else if (!canPlay(alert.path, alert.type)) {
				Logger.info(TAG, "Not playing: " + alert.label + "-- Played recently");
			} else {
				Logger.info(TAG, "Playing sound: " + alert.label);

				// Must run before shouldPlayAudio. When it lifts a muted stream it sets ringer
				// mode NORMAL, which lets the audio check pass.
				overrideSilent(alert);
				// If vibrate is enabled for this alert, a notification is
				// issued.  If audio is enabled, the sound is played.
				boolean vibrate = shouldVibrate(alert);
				boolean play    = shouldPlayAudio(alert);
				if (play) {
					// Sounds and speech use the notification stream.
					if (alert.type == 32) {
						speak(alert.speechText);
					} else {
						if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 2)
							Logger.info(TAG, "Alert volume level low: " + 
									audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
							
						// Type 8 reads the path from the assets; every other type reads it as a
						// file.
						if (playFile(alert.path,
								(alert.type == 8))) {
							// A repeatIntervalMs of -1 loops until stopped, and a looping player
							// never reaches onCompletion.
							mediaPlayer.setLooping(alert.repeatIntervalMs == -1);  
							mediaPlayer.start(); 
						}
					}
				}
				if (vibrate) {
					MailUtils.notifyAlert(context, alert.title, alert.notificationId);
				}
				// Mark we played for this one
				if (play || vibrate) {
					// The throttle time is recorded only when something played or a notification
					// was issued, but result is true either way.
					long now = SystemClock.elapsedRealtime();
					lastPlayed.put(alert.path, now);
					alert.lastPlayedTime = now;  
				} 
				result = true;
			}
		}
		return result;
	}
	
	private void speak(String text) {
		HashMap<String, String> tts_params = new HashMap<String, String>();
		tts_params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
				String.valueOf(AudioManager.STREAM_NOTIFICATION));

		// The completion callbacks are called only for utterances that carry an id.
		tts_params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
		// QUEUE_FLUSH drops any speech still queued.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, tts_params);
		// UtteranceProgressListener exists from API 15; older versions use the completed listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
		else
			tts.setOnUtteranceCompletedListener(new TtsCompletedListener(this));
	}

	
	/**
	 * Decide whether the alert should vibrate for the current ringer mode.
	 */
	private boolean shouldVibrate(Alert alert) {
		// In silent mode the alert vibrates only if the vibrate_on_silent preference is set,
		// whatever the alert says. Vibrate and normal modes need vibrateMode 1. Any other mode
		// never vibrates.
		boolean vibrate = false;
		boolean mandatory = false;
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context); 
		
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT: 
			vibrate = false;
			mandatory = prefs.getBoolean("vibrate_on_silent", false);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
		case AudioManager.RINGER_MODE_NORMAL:
			vibrate = true;
			mandatory = false;
			break;
		}
		if (mandatory) {
			vibrate = true;
			Logger.info(TAG, "Mandatory vibrate on silent");
		} else if (alert.vibrateMode != 1 || !vibrate) {
			vibrate = false;
			Logger.debug(TAG, "Alert set not to vibrate");
		}
		return vibrate;
	}

	
	/**
	 * Silent and vibrate modes never play. Normal mode plays only types 8, 16 and 32. Any other
	 * ringer mode plays every type.
	 */
	private boolean shouldPlayAudio(Alert alert) {
		boolean play = false;
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			play = false;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			play = (alert.type == 8 ||
			        alert.type == 16 ||
			        alert.type == 32);
			break;
		default:
			play = true;
			break;
		}
		return play; 
	}

	private void overrideSilent(Alert alert) {
		if (alert.allowOverride) {
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			// Only a fully muted stream is lifted; a low but nonzero volume is left alone.
			if (volume == 0) {  // We are silent
				Log.i(TAG, "Override silent on: Volume =  " + volume);				
				// Save current settings to be restored later
				savedRingerMode = audioManager.getRingerMode();
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				int override = alert.overrideVolume;  
				if (override < 1) {  // treat as undefined
					override = 3; // default override volume
					Logger.info(TAG, "Overriding silent: Override volume: " + volume + 
							", Changing to:  " + override);
				}
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, override, 0);
				// The original 0 is saved so that restoreVolume brings back silence and the old
				// ringer mode after playback.
				savedVolume = volume;
				
				Logger.info(TAG, "Overriding silent: Volume = " + override);				
			}	
		} else if (forceAudible) {
			// This boost applies only when the alert does not allow override. forceAudible is
			// cleared so the boost happens once.
			makeAudible(); 
			forceAudible = false;
		}
	}
	
	/**
	 * Boost the alert volume when it is below half of the maximum.
	 */
	private void makeAudible() {
		int levelAlert  = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		int maxAlert    = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);		
	
		// If volume < 50%, bump it up to 75%.  We can preserve it and restore when done.				
		if (((double) levelAlert/maxAlert) < 0.50) {
			// Example: with max 7 and level 3, 3/7 ≈ 0.43, so the volume becomes (int)(7 × 0.75) =
			// 5. A max of 0 makes the ratio NaN, which skips the boost.
			int newVolume = (int) (maxAlert * 0.75);
			Logger.info(TAG, "Make audible: Curr Volume, New Volume: " + levelAlert + 
								", " + newVolume);				
			// The ringer mode is saved even though it is not changed here, so restoreVolume writes
			// back the same mode.
			savedRingerMode = audioManager.getRingerMode();
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 
										newVolume, 0);
			savedVolume = levelAlert;
		}
	}
	
	
	/**
	 * Play the alert path specified.  Will override current play regardless of 
	 * current settings. 
	 * @param path  Path of the alert sound
	 * @param asset True if the path names an asset, otherwise a file
	 * @param override If true the volume is raised when it is low
	 */
	final void playNow(String path, boolean asset, boolean override) {
		alertActive = true;  // indicates unqueued play now
		forceAudible = override;
	
		if(tts.isSpeaking()) {
			tts.stop();
		}
		playFile(path, asset);
		// The boost comes after the file is prepared and before start. A failed open leaves the
		// player null, so start is skipped.
		if (forceAudible) {
			makeAudible();
			forceAudible = false;
		}
		if(mediaPlayer != null)
			mediaPlayer.start();
	}

	/**
	 * Speak the given text.  Will override current play regardless of 
	 * current settings. 
	 * @param text Text to speak
	 */
	void speakNow(String text) {
		alertActive = true;  // indicates unqueued play now
		// Speech always gets the boost; in playNow it depends on the caller.
		forceAudible = true;
	
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (forceAudible) {
			makeAudible();
			forceAudible = false;
		}
		speak(text);		
	}
	   
    
	/**
	 * Stop current playback.
	 */
	public void stopPlayback() {
		// Does nothing unless something is playing, so no cleanup runs for a paused or idle
		// player.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop(); 
			onPlaybackFinished(); 
		}
	}
	
	/**
	 * Interrupt current play only if a play now alert is active.
	 */
	final void interruptAlert() {
		// Only a play-now sound is interrupted; queued alerts keep playing.
		if(alertActive) {
			if(mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				onPlaybackFinished();
			} else if(tts.isSpeaking()) {
				tts.stop();
				onPlaybackFinished();
			}
		}
	}	


	// ===== Playback state (indicators, managing callbacks) =====
	

	/**
	 * Return true if text to speech is speaking.
	 */
	private boolean isTtsSpeaking() {
		boolean speaking = false;
		try {
			speaking = tts.isSpeaking();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return speaking;
	}
	
	/**
	 * Helper hook up so exceptions from the player's isPlaying() 
	 * don't barf all over just because the media player is in a 
	 * state that it does not know it is playing.
	 */
	public boolean isPlaying() {
		boolean playing = false;
		// Speech counts as playing, so playAlert treats speech in progress as busy.
		if(tts != null && isTtsSpeaking()) {
			return true;
		} else if(mediaPlayer != null) {				
			// isPlaying can throw IllegalStateException in some player states; that case is
			// treated as not playing.
			try {
				playing = mediaPlayer.isPlaying();
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		return playing;
	}

	
	public boolean isAlertActive() {
		return alertActive;
	}
	
	
	
	// ===== Managing alerts and alarms =====
	
    
	/**
	 * Lookup last played time using alert path.
	 * @param path The alert path
	 * @param type The alert type, speech is always allowed
	 * @return True if never played, or it has been long enough since alert
	 * was played.
	 */
	private boolean canPlay(String path, int type){
		boolean play = false;	
		if (type == 32) {
			play = true;
		} else {
			// Example: with timeoutMs 30000, a last play 20000 ms ago blocks the alert, and 30000
			// ms or more allows it. Alerts that share a path share this throttle.
			Long lastPlay = (Long)lastPlayed.get(path);
			if(lastPlay == null) play = true;
			else 
				play = (SystemClock.elapsedRealtime() - lastPlay >= AppConfig.timeoutMs);
		}
		return play;
	}


	/**
	 * Queue and play the active profile's e-mail alerts (messageType 0) for a new message. An
	 * alert with repeats left stays queued, and the next repeat alarm is scheduled.
	 */
	public void playMessageAlerts(String sender, String subject, int notificationId) {
		int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 0);
		Cursor c = context.getContentResolver().query(MailProviderContract.alertUri, null,
				"profile_id=? AND messageType=0", new String[] { Integer.toString(profileId) }, "fireOrder");
		while (c != null && c.moveToNext()) {
			Alert alert = new Alert();
			alert.id = ++lastAlertId;
			alert.label = c.getString(c.getColumnIndex("name"));
			alert.path = c.getString(c.getColumnIndex("soundFile"));
			alert.type = c.getInt(c.getColumnIndex("soundType"));
			alert.repeatsLeft = c.getInt(c.getColumnIndex("repeatCount"));
			alert.repeatIntervalMs = c.getInt(c.getColumnIndex("repeatInterval"));
			alert.vibrateMode = c.getInt(c.getColumnIndex("vibrateOnSound"));
			alert.allowOverride = c.getInt(c.getColumnIndex("overrideSilent")) == 1;
			alert.overrideVolume = c.getInt(c.getColumnIndex("overrideVolume"));
			alert.speechText = c.getString(c.getColumnIndex("ttsPreSender")) + " " + sender + ". "
					+ (c.getInt(c.getColumnIndex("ttsReadSubject")) == 1
							? c.getString(c.getColumnIndex("ttsPreSubjecct")) + " " + subject + ". " : "")
					+ c.getString(c.getColumnIndex("ttsAfter"));
			alert.title = sender;
			alert.notificationId = notificationId;
			alert.lastPlayedTime = SystemClock.elapsedRealtime();
			alerts.add(alert);
			playAlert(alert);
			if (alert.repeatsLeft <= 0) {
				removeAlert(alert);
			}
		}
		if (c != null) {
			c.close();
		}
		scheduleNextRepeat();
	}

	/**
	 * Play the alert whose repeat alarm fired and schedule the next repeat.
	 * @param values
	 */
	public void onRepeatAlarm(Bundle values) {
		Alert alert = null;
		try {
			// Look up the alert by id
			int id = values.getInt("alert_id");
			alert = findAlert(id);
			if(alert == null) 
				return;
			Logger.info(TAG, "Repeating alert sound: " + alert.label);
			if (alert.repeatsLeft > 0) {
				// repeatsLeft and lastPlayedTime change even when playAlert declines to play.
				playAlert(alert);
				alert.repeatsLeft -= 1;  
				alert.lastPlayedTime = SystemClock.elapsedRealtime();
			} 
			// An alert that arrives with no repeats left is removed without playing.
			if (alert.repeatsLeft <= 0) {
				removeAlert(alert);
			}
		} finally {
			// Runs even when the id is not found or the body throws, so the next repeat is always
			// scheduled while alerts remain.
			scheduleNextRepeat();
		}
	}

	/**
	 * Sets the repeat alarm for the queued alert that is due first, if any.
	 */
	private void scheduleNextRepeat() {
		Alert next = nextRepeatAlert(); 
		if (next != null) {					
			Bundle bundle = new Bundle();
			bundle.putInt("alert_id", next.id);
			scheduleRepeat(next.nextRepeatTime, bundle);
		}
	}
	
	/**
	 * Look to see if the given alert can be found in the list.  Returns 
	 * null if not found. 
	 * @param id
	 * @return
	 */
	private Alert findAlert(int id) {
		Alert found = null;
		for(Iterator<Alert> it = alerts.iterator(); it.hasNext(); ) {
			Alert alert = it.next();
			if(alert.id == id) {
				found = alert;
				break;
			}
		}
		return found;
	}
	private void removeAlert(Alert alert) {
		alerts.remove(alert);
	}
	
	/**
	 * Scan the repeat alerts, and find the one that has the shortest (earliest)
	 * timer, next one.  The elapsed time since any running alert is subtracted
	 * our repeat time to establish the delta time required in the alarm manager.
	 * If the time is already expired, we allow to play, even though it's expired 
	 * up to some grace period.
	 * @return
	 */
	private Alert nextRepeatAlert() {
		Alert nextAlert = null;
		if(alerts == null || alerts.size() == 0) { 
			Log.w(TAG, "nextAlert(): no repeat alerts");
			return nextAlert;
		}
		
		// Scan to find actively repeating alerts that may have expired but deserving 
		// to be played.
		long leastTime = Long.MAX_VALUE;   
		for(Iterator<Alert> it = alerts.iterator(); it.hasNext(); ) {
			Alert alert = it.next();
			// Example: with a 60000 ms interval, last played 45000 ms ago, 15000 ms remain. The
			// smallest remaining time wins.
			long elapsed = SystemClock.elapsedRealtime() - alert.lastPlayedTime;
			long nextRepeatTimeMms = alert.repeatIntervalMs - elapsed;
			if(nextRepeatTimeMms < leastTime) {
				nextAlert = alert;				
				leastTime = nextRepeatTimeMms;
			}			
		}
		// Adjust for expire, we skip old alerts (within limits)
		if(leastTime <= 0) {
			// Twelve minutes is 720000 ms. An alert overdue by less fires now. An older one keeps
			// its old nextRepeatTime and is still returned.
			if(Math.abs(leastTime) < 1000 * 60 * 12) {  // if not too old
				nextAlert.nextRepeatTime = SystemClock.elapsedRealtime();
			} else {
				Logger.warn(TAG, nextAlert.label + " discarding too old");
			}
		} else {
			// Uses the elapsedRealtime base, matching ELAPSED_REALTIME_WAKEUP in scheduleRepeat.
			nextAlert.nextRepeatTime = leastTime + SystemClock.elapsedRealtime();
		}
		
		return nextAlert;
	}

	/**
	 * Application timer that holds play back, when expired we replay
	 * the repeat.  This is the path that always schedules to play next alert
	 * occurrence.
	 */
	private void scheduleRepeat(long nextRepeatTime, Bundle values) {
		Intent intent = new Intent(context, FloatMailServiceStarter.class);
		
		intent.putExtras(values);
		intent.setAction(AppConfig.actionPlay);

        AlarmManager alarmManager = 
        		(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
        	// Request code 0 and one intent mean only one repeat alarm exists. FLAG_UPDATE_CURRENT
        	// puts the new alert_id in the extras, and set replaces an earlier alarm with the same
        	// PendingIntent.
        	PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
							                 PendingIntent.FLAG_UPDATE_CURRENT);
        	cancelRepeat();
        	// Wakes the device, and uses the same clock as nextRepeatTime.
        	alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					nextRepeatTime, sender);
		}
	}

	/**
	 * Cancel the scheduled alarm.
	 */
	private void cancelRepeat() {		
		Intent intent = new Intent(context, FloatMailServiceStarter.class);		
		intent.setAction(AppConfig.actionPlay);

        AlarmManager am = 
        		(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(am != null) {
        	PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
							                 PendingIntent.FLAG_UPDATE_CURRENT);

        	// Cancels the alarm whose intent matches this component and the play action that
        	// scheduleRepeat sets; extras are not compared.
        	am.cancel(sender);
        }		
	}
	
// ======= Binder  =======
	
	private final ISoundManager.Stub binder = new SoundManagerBinder(this);
	
	public ISoundManager.Stub getBinder() {
		return binder;
	}
	
	   
	// =======Phone Call Listener =======
	/**
	 * Pause the play back on incoming calls.
	 */    
    private class PhoneCallListener extends PhoneStateListener {
    	
    	private TelephonyManager telephonyManager = null;
    	
    	public PhoneCallListener() {
	    	telephonyManager = 
	    		(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (telephonyManager == null) Log.e(TAG, "No telephony manager");
    	}
    	
    	public void startListening() { 
    		if (telephonyManager != null) 
    			telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    	}
    	
    	public void stopListening() {
    		if (telephonyManager != null)    	
    			telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE); 
    	}
    	
    	boolean wasPlaying = false;
    	
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) {
    		// Only the media player is paused; speech keeps going through a call.
    		if (mediaPlayer != null) {
	    		switch (state) {	    		
	    		case TelephonyManager.CALL_STATE_RINGING:
	    		case TelephonyManager.CALL_STATE_OFFHOOK:
	    			if (mediaPlayer.isPlaying()) {
	    				// Remembers that this listener paused the sound, so the idle state resumes
	    				// only what it paused.
	    				wasPlaying = true; 
	    				mediaPlayer.pause(); 
	    			}	    			
	    			break;
	    		case TelephonyManager.CALL_STATE_IDLE:
	    			if (wasPlaying) {
	    				wasPlaying = false;
	    				mediaPlayer.start(); 
	    			}
	    			break; 
	    		}
    		}
    	}
    }
    
    /**
     * Type 8 plays path from the assets, and 32 speaks speechText. Types 1 and 2 are rejected, and
     * other types read path as a file.
     */
    private static class Alert {
       	private int id;     // used for alarm sub-keying/identification
       	private String label;
       	private String path;
       	private int type; 
       	private int repeatsLeft;
       	/**
       	 * A value of -1 makes the sound loop; any other value is the gap between repeats.
       	 */
       	private int repeatIntervalMs; 
       	/**
       	 * A value of 1 allows vibration in vibrate and normal ringer modes.
       	 */
       	private int vibrateMode; 
       	private long lastPlayedTime;        // from elapsedRealtime();
       	private long nextRepeatTime;      // from elapsedRealtime();
       	private boolean allowOverride;
       	private int overrideVolume;
       	private String speechText;
       	private String title;
       	private int notificationId; 
    }
}
