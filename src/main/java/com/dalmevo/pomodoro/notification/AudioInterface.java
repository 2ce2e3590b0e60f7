/*
 * Plays a chosen raw-resource sound at a requested share of the alarm or music stream's volume,
 * vibrates in a pulse pattern, and briefly wakes the screen. getInstance hands out one instance
 * built from the application context, but the player, the context and the volume restorer are
 * static, so every caller shares a single playing sound. playAlarmSound stops any previous sound
 * through _stopPlayer before raising the stream volume. _stopPlayer is also the path, through the
 * completion and error listeners, that puts the volume back and releases the player.
 */
package com.dalmevo.pomodoro.notification;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class AudioInterface {
    private static final String TAG = AudioInterface.class.getSimpleName();
    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not keep an activity alive.
     */
    private static Context mContext;
    private static AudioInterface instance;
    private static MediaPlayer player;
    // Puts back the stream volume that the playing sound raised; null while nothing raised it.
    private static Runnable restoreVolume;
    private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 500, 250, 500, 250, 500, 250, 500, 250};

    private AudioInterface(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; once the instance exists, later arguments are
     * ignored. Synchronized so that two threads cannot each build an instance.
     */
    public static synchronized AudioInterface getInstance(Context context) {
        if (instance == null) {
            instance = new AudioInterface(context);
        }

        return instance;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private Vibrator getVibrator() {
        return (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private PowerManager getPowerManager() {
        return (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Lazily creates the shared player. After _stopPlayer releases it and sets it to null, the
     * next call builds a fresh one, because a released MediaPlayer cannot be reused.
     */
    MediaPlayer getSingletonMedia() {
        Log.i(TAG, "player: " + player);
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    /**
     * fileName: String - the name of file including extension
     * volume: number - value from 0 to 100
     * audioType: "alarm" plays on the alarm stream, anything else on the music stream
     */
    void playAlarmSound(String fileName, int volume, String audioType) {
        // Stopping first restores any volume a previous sound raised before curVolume is read
        // below, so the saved level is the user's own and not the raised one.
        _stopPlayer();
        AudioManager audioManager = getAudioManager();
        int usage, streamType;
        if (audioType.equals("alarm")) {
            usage = AudioAttributes.USAGE_ALARM;
            streamType = AudioManager.STREAM_ALARM;
        } else {
            usage = AudioAttributes.USAGE_MEDIA;
            streamType = AudioManager.STREAM_MUSIC;
        }
        int curVolume = audioManager.getStreamVolume(streamType);
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        // Multiplies before dividing so that integer division keeps small shares: with a maximum
        // of 7 and volume 50, 7*50/100 gives 3, whereas dividing 50/100 first would give 0.
        volume = maxVolume * volume / 100;
        // This changes the device's stream volume itself; _stopPlayer puts curVolume back, on
        // completion, on error, or when a new sound cuts this one off.
        audioManager.setStreamVolume(streamType, volume, 0);
        restoreVolume = () -> audioManager.setStreamVolume(streamType, curVolume, 0);

        Uri resUri = getSoundUri(fileName);
        // This local variable shadows the static field but holds the same object, so the
        // listeners' _stopPlayer releases exactly this player.
        MediaPlayer player = getSingletonMedia();

        try {
            player.setDataSource(mContext.getApplicationContext(), resUri);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setScreenOnWhilePlaying(true);
            player.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setLooping(false);
            player.setVolume(1.0f, 1.0f);

            player.setOnCompletionListener(mp -> {
                try {
                    Log.i(TAG, " onCompletion release media player");
                    _stopPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            player.setOnErrorListener((mp, what, extra) -> {
                try {
                    Log.i(TAG, "onError release media player");
                    _stopPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false makes MediaPlayer also call the completion listener; its second
                // _stopPlayer finds nothing left to release or restore.
                return false;
            });

            // Synchronous prepare; a missing or unreadable resource throws IOException here and
            // nothing plays, so the player is released and the volume put back.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            _stopPlayer();
        }
    }

    /**
     * Looks the name up as a raw resource first as given, then again without its extension; for
     * example "bell.mp3" is retried as "bell". A null or empty name falls back to pomodoro.mp3. If
     * neither lookup matches, the id stays 0 and still goes into the URI.
     */
    public Uri getSoundUri(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            fileName = "pomodoro.mp3";
        }
        int soundId = mContext.getResources().getIdentifier(fileName, "raw", mContext.getPackageName());
        if (soundId == 0 && fileName.contains(".")) {
            soundId = mContext.getResources().getIdentifier(fileName.substring(0, fileName.lastIndexOf('.')), "raw", mContext.getPackageName());
        }
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/" + soundId);
    }

    /**
     * Restores the volume before touching the player, so the level comes back even if stop, reset
     * or release throws; such exceptions are only logged.
     */
    private void _stopPlayer() {
        if (restoreVolume != null) {
            restoreVolume.run();
            restoreVolume = null;
        }
        try {
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
            }

            player = null;
        } catch (Exception e) {
            Log.e(TAG, "player not found");
        }
    }

    /**
     * Builds a waveform of durations, starting with no delay and then alternating on and off. A
     * vibrationTime of 0 uses the default of five 250 ms pulses; otherwise 300, for example, gives
     * five 300 ms pulses with 500 ms pauses between them. A repeat index of -1 plays the pattern
     * once. On a device without a vibrator nothing happens.
     */
    public void vibrate(long vibrationTime) {
        Vibrator vibrator = getVibrator();
        if (vibrator.hasVibrator()) {

            long[] pattern;
            if (vibrationTime == 0) {
                pattern = DEFAULT_VIBRATE_PATTERN;
            } else {
                pattern = new long[]{0, vibrationTime, 500, vibrationTime, 500, vibrationTime, 500, vibrationTime, 500, vibrationTime};
            }

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // VibrationEffect exists from API 26; older releases take the raw pattern array
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, -1);
                vibrator.vibrate(vibrationEffect, audioAttributes);
            } else {
                vibrator.vibrate(pattern, -1, audioAttributes);
            }
        }
    }

    /**
     * Acts only while the device is not interactive. The full lock with ACQUIRE_CAUSES_WAKEUP
     * turns the screen on, and the partial lock keeps the CPU running. Both are acquired with a 10
     * second timeout, so they end without any release call.
     */
    public void wakeUpScreen() {
        PowerManager pm = getPowerManager();

        if (!pm.isInteractive()) {
            int fullWakeLockFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            WakeLock fullWakeLock = pm.newWakeLock(fullWakeLockFlags, TAG);
            fullWakeLock.acquire(10 * 1000L);
            WakeLock partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            partialWakeLock.acquire(10 * 1000L);
        }
    }
}
