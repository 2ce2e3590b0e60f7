/*
 * Shared base for the tests. Each test starts with the app's singletons cleared, a new
 * ReactApplicationContext whose event emitter records every event, and modules taken from
 * PomodoroPackage. Service start and stop intents are not delivered on their own: deliver and
 * deliverStop hand the next one to a single CountdownClockService controller, which is created on
 * first use and reused until it is stopped. Every MediaPlayer created is recorded, so playing()
 * can find the started ones by data source. resolved() runs a method that takes a promise and
 * returns the resolved value.
 */
package com.dalmevo.pomodoro

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.dalmevo.pomodoro.clock.CountdownClockModule
import com.dalmevo.pomodoro.clock.CountdownClockService
import com.dalmevo.pomodoro.clock.utils.SharedPreferencesHelper
import com.dalmevo.pomodoro.notification.AudioInterface
import com.dalmevo.pomodoro.notification.NotificationModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Starts the app as React Native does: both modules from PomodoroPackage, a JS side that records events, and the
 * service intents the module sends handed to the real CountdownClockService.
 */
abstract class AppTestSupport {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Name and payload pairs, in the order the modules emitted them.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    val players = mutableListOf<MediaPlayer>()
    lateinit var reactContext: ReactApplicationContext
    lateinit var clockModule: CountdownClockModule
    lateinit var notificationModule: NotificationModule
    var serviceController: ServiceController<CountdownClockService>? = null
    /**
     * Fails if no intent has been delivered yet or the service was stopped.
     */
    val service: CountdownClockService get() = serviceController!!.get()

    @Before
    fun startApp() {
        // Process-wide singletons of the app outlive a test; a new process starts with none.
        for ((owner, field) in listOf(SharedPreferencesHelper to "sharedPreferences", null to "instance", null to "player", null to "restoreVolume")) {
            val type = owner?.javaClass ?: AudioInterface::class.java
            type.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
        }
        // Captures every player ever built, including released ones; playing() keeps only those in
        // the STARTED state.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        reactContext = ReactApplicationContext(app)
        reactContext.attachJSModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { name, data -> events += name to data })
        val modules = PomodoroPackage().createNativeModules(reactContext)
        clockModule = modules[0] as CountdownClockModule
        notificationModule = modules[1] as NotificationModule
    }

    /** Android's part: the service receives the intent that the module sent. */
    fun deliver() {
        // Reusing one controller keeps the same service instance, and its state, across commands.
        val controller = serviceController ?: Robolectric.buildService(CountdownClockService::class.java).create()
        // nextStartedService takes the oldest pending start intent, so each module call needs
        // exactly one deliver.
        serviceController = controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    /** Android's part of stopService: the service the module stopped is destroyed. */
    fun deliverStop() {
        // Fails the test unless the module actually called stopService.
        checkNotNull(shadowOf(app).nextStoppedService)
        serviceController?.destroy()
        serviceController = null
    }

    fun playing(source: String) = players.filter { shadowOf(it).dataSource == DataSource.toDataSource(source) }
        .map { shadowOf(it) }.filter { it.state == ShadowMediaPlayer.State.STARTED }

    /**
     * The cast fails the test if an event with this name carries no map.
     */
    fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second as ReadableMap }

    /**
     * ShadowMediaPlayer needs media info for each data source it prepares. The default of 1000 ms
     * lets a sound finish after one second of looper time.
     */
    fun registerSound(name: String, duration: Int = 1000) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, rawUri(name)), ShadowMediaPlayer.MediaInfo(duration, 0))

    /**
     * Streams get 60 s, so they do not end during a test.
     */
    fun registerStream(url: String) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60000, 0))

    fun rawUri(name: String): Uri =
        Uri.parse("android.resource://${app.packageName}/" + app.resources.getIdentifier(name, "raw", app.packageName))

    fun systemService(name: String): Any = app.getSystemService(name)

    val alarmManager get() = shadowOf(systemService(Context.ALARM_SERVICE) as AlarmManager)

    fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    class TestPromise : Promise {
        var value: Any? = null
        var error: Throwable? = null
        var settled = false

        override fun resolve(value: Any?) {
            this.value = value
            settled = true
        }

        override fun reject(code: String, throwable: Throwable) {
            error = throwable
            settled = true
        }
    }

    /**
     * The cast to T is unchecked, so a wrong type fails where the value is used. A promise that
     * rejected or never settled fails the test here.
     */
    fun <T> resolved(call: (Promise) -> Unit): T {
        val promise = TestPromise()
        call(promise)
        check(promise.settled && promise.error == null) { "promise not resolved: ${promise.error}" }
        @Suppress("UNCHECKED_CAST")
        return promise.value as T
    }
}
