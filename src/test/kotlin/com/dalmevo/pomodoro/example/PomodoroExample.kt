/*
 * Prints one run as seen from the JS side, writing each event and promise result to standard
 * output instead of asserting. A single controller, created on first use, receives every service
 * intent, and the main looper is idled after each one, so output appears in call order. Every data
 * source prepares as a one-second clip, so no sound or URL needs registering. The timers share one
 * notification pattern per state and differ only in id and title.
 */
package com.dalmevo.pomodoro.example

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.dalmevo.pomodoro.PomodoroPackage
import com.dalmevo.pomodoro.clock.CountdownClockModule
import com.dalmevo.pomodoro.clock.CountdownClockService
import com.dalmevo.pomodoro.notification.NotificationModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

/**
 * The README's example. It plays React Native's part: it gets both native modules from PomodoroPackage, sets up a clock
 * of two timers, starts the first and lets it run out, then schedules a notification and lets its alarm fire, printing
 * what reaches the JS side. Android is Robolectric: it hands the service intents to CountdownClockService, plays every
 * sound for a second, runs the clock and fires the alarm.
 */
@RunWith(RobolectricTestRunner::class)
class PomodoroExample {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<CountdownClockService>? = null

    /**
     * Both getClockState and addNotificationRequest report through this one promise.
     */
    private val promise = object : Promise {
        override fun resolve(value: Any?) = println("promise resolved: ${summary(value)}")

        override fun reject(code: String, throwable: Throwable) = println("promise rejected: $code $throwable")
    }

    private fun summary(data: Any?): String {
        // A payload that carries clockState is summarised by that inner state plus its action. A
        // plain state map, as getClockState resolves, is used as it is, and anything else is
        // printed with toString.
        val state = (data as? ReadableMap)?.let { if (it.toHashMap().containsKey("clockState")) it.getMap("clockState") else it }
            ?: return data.toString()
        val action = (data as ReadableMap).toHashMap()["action"]?.let { "$it " } ?: ""
        return action + "timer=${state.getMap("timer").getString("id")} status=${state.getString("timerStatus")} " +
            "timeLeft=${state.getDouble("timeLeft").toLong()}ms"
    }

    /** Android's part: the intent the module sent reaches the service. */
    private fun android() {
        val controller = service ?: Robolectric.buildService(CountdownClockService::class.java).create()
        service = controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        // Runs the work the service posted, so its events print before the next step.
        ShadowLooper.idleMainLooper()
    }

    private fun timer(id: String, seconds: Int, title: String) = WritableNativeMap().apply {
        putString("id", id)
        putDouble("duration", seconds * 1000.0)
        putString("musicName", "")
        putString("audioName", "pomodoro.mp3")
        putDouble("nextTimer", 0.0)
        for ((key, label) in listOf("defaultNotification" to "Start", "runningNotification" to "", "pausedNotification" to "Resume")) {
            putMap(key, WritableNativeMap().apply {
                putString("subText", id)
                putString("contentTitle", "$title %d:%02d")
                putString("contentText", "Stay on it")
                putString("actionLabel", label)
            })
        }
    }

    @Test
    fun run() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)

        val reactContext = ReactApplicationContext(app)
        reactContext.attachJSModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { name, data ->
            println("JS event $name: ${summary(data)}")
        })
        // Modules are looked up by getName rather than by list position.
        val modules = PomodoroPackage().createNativeModules(reactContext).associateBy { it.name }
        val clock = modules["CountdownClockModule"] as CountdownClockModule
        val notifications = modules["NotificationModule"] as NotificationModule

        println("-- setupClock with two timers, then startTimer")
        clock.setupClock(WritableNativeMap().apply {
            putString("id", "clock-example")
            putString("name", "Example")
            putDouble("audioVolume", 60.0)
            putString("audioType", "alarm")
            putDouble("vibratePhone", 1.0)
            putArray("timers", WritableNativeArray().apply {
                pushMap(timer("focus", 3, "Focus"))
                pushMap(timer("break", 2, "Break"))
            })
        })
        android()
        clock.startTimer()
        android()
        // Four seconds passes focus's 3 s, so the clock finishes it, plays the one-second end
        // sound and rests on break in IDLE.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        clock.getClockState(promise)

        println("-- addNotificationRequest due in a minute, then its alarm fires")
        notifications.addNotificationRequest(WritableNativeMap().apply {
            // fireDate is epoch milliseconds, one minute from now.
            putDouble("fireDate", System.currentTimeMillis() + 60000.0)
            putString("title", "FOCUS DONE")
            putString("message", "Time for a break")
            putString("categoryId", "id-notification-finish-focus")
            putString("soundName", "bird.mp3")
            putString("soundType", "alarm")
            putDouble("soundVolume", 80.0)
            putBoolean("playSound", true)
            putDouble("vibration", 300.0)
        }, promise)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Fires each scheduled alarm whose PendingIntent is a broadcast at once, rather than
        // waiting the minute.
        alarms.scheduledAlarms.filter { it.operation?.isBroadcast == true }.forEach { alarms.fireAlarm(it) }
        ShadowLooper.idleMainLooper()
        // Skips the service's own notifications in CountdownClockChannel and prints the rest.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .filter { it.channelId != "CountdownClockChannel" }
            .forEach {
                println("posted notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} - " +
                    "${it.extras.getCharSequence(Notification.EXTRA_TEXT)} ${it.actions.map { a -> a.title }}")
            }
    }
}
