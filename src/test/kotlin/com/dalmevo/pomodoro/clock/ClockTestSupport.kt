/*
 * Builds the maps JS would pass for a clock and its timers, with every number a double, and reads
 * back what the service shows. Before each test, exact alarms are allowed, and the two raw sounds
 * and two music URLs are registered so they can be prepared. Notification texts carry the timer id
 * and a %d:%02d minutes and seconds pattern, so titles such as focus 2:05 can be checked. idle
 * advances main-looper time, which drives the countdown.
 */
package com.dalmevo.pomodoro.clock

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.dalmevo.pomodoro.AppTestSupport
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A clock as JS sends it (numbers as doubles), and what the service shows. */
abstract class ClockTestSupport : AppTestSupport() {
    @Before
    fun allowExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        listOf("pomodoro", "bird").forEach { registerSound(it) }
        registerStream(MUSIC)
        registerStream(OTHER_MUSIC)
    }

    fun notice(text: String, action: String) = WritableNativeMap().apply {
        putString("subText", "sub $text")
        putString("contentTitle", text)
        putString("contentText", "text $text")
        putString("actionLabel", action)
    }

    /**
     * Seconds become milliseconds, so timer("focus", 3) has duration 3000.0. The running
     * notification's empty action label is what the tests expect to show no button.
     */
    fun timer(id: String, seconds: Int, musicName: String = "", audioName: String = "pomodoro.mp3") = WritableNativeMap().apply {
        putString("id", id)
        putDouble("duration", seconds * 1000.0)
        putString("musicName", musicName)
        putString("audioName", audioName)
        putDouble("nextTimer", 0.0)
        putMap("defaultNotification", notice("$id %d:%02d", "Start"))
        putMap("runningNotification", notice("$id running %d:%02d", ""))
        putMap("pausedNotification", notice("$id paused %d:%02d", "Resume"))
    }

    fun clock(vararg timers: WritableMap) = WritableNativeMap().apply {
        putString("id", "clock-1")
        putString("name", "Work")
        // Tests expect the end sound at 40 percent of the stream's maximum, with vibration on.
        putDouble("audioVolume", 40.0)
        putString("audioType", "music")
        putDouble("vibratePhone", 1.0)
        putArray("timers", WritableNativeArray().apply { timers.forEach { pushMap(it) } })
    }

    /**
     * Converts seconds to milliseconds of looper time: 2.5 runs everything due in the next 2500
     * ms.
     */
    fun idle(seconds: Double) = ShadowLooper.idleMainLooper((seconds * 1000).toLong(), TimeUnit.MILLISECONDS)

    fun lastChange(): ReadableMap = eventsNamed("ChangeActionEvent").last()

    fun ReadableMap.state(key: String = "clockState") = getMap(key)

    val shown: Notification
        get() = shadowOf(systemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(CountdownClockService.NOTIFICATION_ID)

    companion object {
        const val MUSIC = "https://music.test/focus.mp3"
        const val OTHER_MUSIC = "https://music.test/rain.mp3"
    }
}
