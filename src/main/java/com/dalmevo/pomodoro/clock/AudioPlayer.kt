/*
 * Plays the clock's sounds through MediaPlayer. At most one sound or stream is held in player and
 * one looping background track in bgMusicPlayer, and each is stopped on its own. Raw sounds are
 * prepared synchronously and start at once; URLs are prepared asynchronously and start from the
 * prepared callback. playAudio can scale a stream's volume and saves a closure that puts the old
 * level back; that closure runs whenever the sound is stopped or finishes. Every player shares one
 * completion listener, which releases whichever slot the finished player still holds.
 */
package com.dalmevo.pomodoro.clock

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.dalmevo.pomodoro.notification.AudioInterface as AlarmAudio

/**
 * Plays the clock's audio with MediaPlayer: one player for a sound or streamed audio, played once, and one for the
 * looping background music. The raw sound lookup, vibration and screen wake are the alarm notification's own.
 */
class AudioPlayer(context: Context) : AudioInterface {
    private val context: Context = context.applicationContext
    private val alarmAudio = AlarmAudio.getInstance(context)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null
    private var bgMusicPlayer: MediaPlayer? = null
    /**
     * Set only while a scaled sound owns the stream volume; stopAudio runs it once and clears it.
     */
    private var restoreVolume: (() -> Unit)? = null

    /**
     * audioType "alarm" plays on the alarm stream, anything else on the music stream. volume 0-100 scales the
     * stream volume until the sound ends; -1 leaves the device volume as it is.
     */
    override fun playAudio(audioName: String, audioType: String, vibratePhone: Int, volume: Int, isEndOfTimer: Boolean) {
        // Stopping first restores any earlier scaled volume before it is read below, so the saved
        // level is the device's own.
        stopAudio()
        val isAlarm = audioType == "alarm"
        val streamType = if (isAlarm) AudioManager.STREAM_ALARM else AudioManager.STREAM_MUSIC
        player = newPlayer(if (isAlarm) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_MEDIA, false).apply {
            setDataSource(context, alarmAudio.getSoundUri(audioName))
            prepare()
        }
        if (volume >= 0) {
            val curVolume = audioManager.getStreamVolume(streamType)
            // Integer arithmetic: a maximum of 15 at volume 40 gives 15 * 40 / 100 = 6, volume 100
            // gives the maximum, and 0 mutes the stream.
            audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType) * volume / 100, 0)
            restoreVolume = { audioManager.setStreamVolume(streamType, curVolume, 0) }
        }
        player?.start()
        if (vibratePhone == 1) {
            alarmAudio.vibrate(0)
        }
        if (isEndOfTimer) {
            alarmAudio.wakeUpScreen()
        }
    }

    /**
     * Streams with no volume scaling, vibration or screen wake; any earlier scaled volume is
     * restored by the stopAudio call.
     */
    override fun playStreamedAudio(audioName: String) {
        stopAudio()
        player = streamPlayer(audioName, false)
    }

    override fun stopAudio() {
        player?.release()
        player = null
        restoreVolume?.invoke()
        restoreVolume = null
    }

    override fun playStreamedBgMusic(musicName: String) {
        stopBackgroundMusic()
        bgMusicPlayer = streamPlayer(musicName, true)
    }

    override fun stopBackgroundMusic() {
        bgMusicPlayer?.release()
        bgMusicPlayer = null
    }

    private fun streamPlayer(url: String, looping: Boolean): MediaPlayer =
        newPlayer(AudioAttributes.USAGE_MEDIA, looping).apply {
            setDataSource(url)
            setOnPreparedListener { it.start() }
            prepareAsync()
        }

    private fun newPlayer(usage: Int, looping: Boolean): MediaPlayer = MediaPlayer().apply {
        setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
        isLooping = looping
        setOnCompletionListener {
            // The identity checks keep a late completion from a replaced player from stopping the
            // current one. When a sound finishes, its saved volume is restored as well.
            if (it === player) stopAudio() else if (it === bgMusicPlayer) stopBackgroundMusic()
        }
    }
}
