/*
 * Declares the playback calls the clock service makes, with separate stop calls for the sound or
 * stream and for background music.
 */
package com.dalmevo.pomodoro.clock

/**
 * What CountdownClockService plays: named res/raw sounds, streamed audio and the timer's background music.
 */
interface AudioInterface {
    fun playAudio(audioName: String, audioType: String, vibratePhone: Int, volume: Int, isEndOfTimer: Boolean)

    fun playStreamedAudio(audioName: String)

    fun stopAudio()

    fun playStreamedBgMusic(musicName: String)

    fun stopBackgroundMusic()
}
