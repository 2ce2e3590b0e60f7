/*
 * Drives the countdown clock end to end through CountdownClockModule and the real service. Each
 * module call is followed by deliver(), so the service acts on the intent, and idle() advances
 * main-looper time to run the countdown. Assertions read the last ChangeActionEvent or
 * CountdownTickEvent sent to JS, the posted notification, scheduled alarm clocks and started media
 * players. Cases with saved state first write a clock and ClockState straight into
 * SharedPreferencesHelper, as a previous run would have left them, and then call initClock.
 */
package com.dalmevo.pomodoro.clock

import android.Manifest
import android.app.Notification
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import com.dalmevo.pomodoro.clock.CountdownClockService.Companion.ACTION_FINISH_COUNTDOWN
import com.dalmevo.pomodoro.clock.CountdownClockService.Companion.ACTION_START_SERVICE
import com.dalmevo.pomodoro.clock.CountdownClockService.Companion.DELAY_ALARM_TIME
import com.dalmevo.pomodoro.clock.models.ClockState
import com.dalmevo.pomodoro.clock.models.TimerStatus
import com.dalmevo.pomodoro.clock.utils.JSONUtils
import com.dalmevo.pomodoro.clock.utils.SharedPreferencesHelper
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class CountdownClockTest : ClockTestSupport() {

    private fun setup(vararg timers: WritableMap) {
        clockModule.setupClock(clock(*timers))
        deliver()
    }

    private fun start() {
        clockModule.startTimer()
        deliver()
        // idle(0.0) runs tasks already due, such as the first tick, without moving the clock.
        idle(0.0)
    }

    private fun status(event: ReadableMap = lastChange(), key: String = "clockState") = event.state(key).getString("timerStatus")

    private fun timerId(event: ReadableMap = lastChange(), key: String = "clockState") = event.state(key).getMap("timer").getString("id")

    /**
     * Writes storage directly, not through the module. The state starts as ClockState.default of
     * the first timer, and the lambda changes only what a case needs.
     */
    private fun save(timers: Array<WritableMap>, state: (ClockState) -> ClockState) {
        val saved = JSONUtils.convertReadableMapToClock(clock(*timers))
        SharedPreferencesHelper.saveClock(saved)
        SharedPreferencesHelper.saveClockState(state(ClockState.default(saved.timers[0])))
    }

    private fun init(timeResetInMs: Double, vararg timers: WritableMap) {
        clockModule.initClock(clock(*timers), timeResetInMs)
        deliver()
    }

    @Test
    fun constantsAreTheServiceActionsAndEvents() {
        val constants = clockModule.constants
        // Each exported constant must equal the public static field of the same name on
        // CountdownClockService, so JS and the service use the same action and event strings.
        assertEquals(13, constants.size)
        constants.forEach { (name, value) -> assertEquals(name, CountdownClockService::class.java.getField(name).get(null), value) }
    }

    @Test
    fun initClockWithNothingSavedSetsUpTheClockFromTheCall() {
        init(60000.0, timer("focus", 3), timer("break", 2))

        // With nothing stored, the passed clock is used: the first timer, with timeLeft equal to
        // its whole duration (3 s gives 3000), and the service goes to the foreground.
        assertEquals(ACTION_START_SERVICE, lastChange().getString("action"))
        assertEquals("focus", timerId())
        assertEquals(3000.0, lastChange().state().getDouble("timeLeft"), 0.0)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun initClockKeepsTheSavedClockOnlyWithinTheResetWindow() {
        val now = System.currentTimeMillis()
        // Saved 10 s ago with a 60 s window, the saved paused clock wins over the passed one and
        // keeps its status.
        save(arrayOf(timer("saved", 9))) { it.copy(timerStatus = TimerStatus.PAUSED, timeLeft = 4000, lastUserActionAt = now - 10000) }
        init(60000.0, timer("new", 5))
        assertEquals("saved", timerId())
        assertEquals("PAUSED", status())

        init(0.0, timer("new", 5))
        assertEquals("no reset window keeps the saved clock", "saved", timerId())

        // The last action was 120 s ago, past the 60 s window, so the passed clock replaces the
        // saved one in both state and storage and starts IDLE.
        save(arrayOf(timer("saved", 9))) { it.copy(timerStatus = TimerStatus.PAUSED, lastUserActionAt = now - 120000) }
        init(60000.0, timer("new", 5))
        assertEquals("new", timerId())
        assertEquals("IDLE", status())
        assertEquals("new", resolved<ReadableArray>(clockModule::getClock).getMap(0).getString("id"))
    }

    @Test
    fun initClockRestoresARunningTimerByItsTarget() {
        val now = System.currentTimeMillis()
        // Marks the first saved timer as running toward the given target, started 9 s ago.
        val running = { target: Long -> { s: ClockState -> s.copy(timerStatus = TimerStatus.RUNNING, isActive = 1, targetTime = target, startedAt = now - 9000) } }

        save(arrayOf(timer("a", 9), timer("b", 4)), running(now + 5000))
        init(0.0, timer("new", 5))
        // With the target 5 s ahead, after one second of ticks the time left lies between 3000 and
        // 5000 and no end sound has played.
        idle(1.0)
        val tick = eventsNamed("CountdownTickEvent").last().state()
        assertEquals("RUNNING", tick.getString("timerStatus"))
        assertTrue(tick.getDouble("timeLeft") in 3000.0..5000.0)
        assertTrue(playing(rawUri("pomodoro").toString()).isEmpty())
        val ticks = eventsNamed("CountdownTickEvent").size
        // Restoring again while running must replace the countdown. The test expects exactly 3
        // ticks over 2 s, which a second countdown running alongside would exceed.
        init(0.0, timer("new", 5))
        idle(2.0)
        assertEquals("a second start replaces the running countdown", 3, eventsNamed("CountdownTickEvent").size - ticks)

        save(arrayOf(timer("a", 9), timer("b", 4)), running(now - 5000))
        init(0.0, timer("new", 5))
        // With the target 5 s in the past, the restored countdown finishes within about a second,
        // moves to b and still plays the end sound.
        idle(1.1)
        assertEquals(ACTION_FINISH_COUNTDOWN, lastChange().getString("action"))
        assertEquals("b", timerId())
        assertEquals("a target passed within IN_ALARM_TIME still sounds", 1, playing(rawUri("pomodoro").toString()).size)

        save(arrayOf(timer("a", 9), timer("b", 4)), running(now - 60000))
        val playersBefore = players.size
        // With the target a minute past, the timer finishes at once without idling. a becomes the
        // previous state, b becomes current and is stored, and no MediaPlayer is even created.
        init(0.0, timer("new", 5))
        assertEquals(ACTION_FINISH_COUNTDOWN, lastChange().getString("action"))
        assertEquals("a", timerId(key = "prevClockState"))
        assertEquals("b", timerId())
        assertEquals("b", SharedPreferencesHelper.getClockState()!!.timer.id)
        assertEquals("an older one finishes silently", playersBefore, players.size)
    }

    @Test
    fun setupClockSavesTheClockAndShowsTheIdleNotification() {
        setup(timer("focus", 125), timer("break", 2))

        assertEquals(listOf("focus", "break"), resolved<ReadableArray>(clockModule::getClock).let { a -> (0 until a.size()).map { a.getMap(it).getString("id") } })
        val state = resolved<ReadableMap>(clockModule::getClockState)
        assertEquals(0, state.getInt("timerIndex"))
        assertEquals("IDLE", state.getString("timerStatus"))
        // 125 s formatted with %d:%02d is 2 minutes and 5 seconds. The only action is the default
        // label Start.
        assertEquals("focus 2:05", shown.title())
        assertEquals("Start", shown.actions.single().title.toString())
    }

    @Test
    fun updateClockGivesAnIdleTimerItsNewDurationAndARunningOneNewMusic() {
        setup(timer("focus", 3, MUSIC))
        // While idle, an update replaces the duration and resets timeLeft: 7 s gives 7000.
        clockModule.updateClock(clock(timer("focus", 7, MUSIC)))
        deliver()
        assertEquals(7000.0, lastChange().state().getDouble("timeLeft"), 0.0)

        start()
        idle(1.0)
        // While running, the update keeps timeLeft counting down from the old 7 s, stores the new
        // 20 s duration and switches the background music to the new URL.
        clockModule.updateClock(clock(timer("focus", 20, OTHER_MUSIC)))
        deliver()
        idle(0.0)
        val state = lastChange().state()
        assertTrue("a running timer keeps its time", state.getDouble("timeLeft") <= 7000.0)
        assertEquals(20000.0, state.getMap("timer").getDouble("duration"), 0.0)
        assertTrue(playing(MUSIC).isEmpty())
        assertEquals(1, playing(OTHER_MUSIC).size)
    }

    @Test
    fun startTimerCountsDownThenMovesToTheNextTimerWithTheEndSound() {
        setup(timer("focus", 3, MUSIC), timer("break", 2))
        start()

        assertEquals("RUNNING", status())
        val target = lastChange().state().getDouble("targetTime").toLong()
        // The alarm clock is set DELAY_ALARM_TIME after the countdown target, and the timer's
        // music loops.
        assertEquals(target + DELAY_ALARM_TIME, alarmManager.scheduledAlarms.single().alarmClockInfo!!.triggerTime)
        assertEquals(1, playing(MUSIC).size)
        assertTrue(players.any { it.isLooping })
        idle(1.0)
        assertEquals("RUNNING", eventsNamed("CountdownTickEvent").last().state().getString("timerStatus"))
        // One second into three, the running title shows 0:02 and the progress maximum is the
        // duration in ms.
        assertEquals("focus running 0:02", shown.title())
        assertEquals(3000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertTrue(shown.actions.isNullOrEmpty())

        val power = systemService(Context.POWER_SERVICE) as PowerManager
        // The screen is off when the timer ends.
        shadowOf(power).setIsInteractive(false)
        // Another 2.5 s passes the 3 s target. The clock finishes focus, moves to break in IDLE,
        // posts an alarm-category notification with a full-screen intent, cancels the alarm clock
        // and stops the music.
        idle(2.5)
        val finish = lastChange()
        assertEquals(ACTION_FINISH_COUNTDOWN, finish.getString("action"))
        assertEquals("focus", timerId(finish, "prevClockState"))
        assertEquals("break", timerId(finish))
        assertEquals("IDLE", status(finish))
        assertEquals(Notification.CATEGORY_ALARM, shown.category)
        assertNotNull(shown.fullScreenIntent)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(playing(MUSIC).isEmpty())

        val sound = playing(rawUri("pomodoro").toString()).single()
        // audioType music plays on the media usage and the music stream. A stream maximum of 15
        // would be set to 15 * 40 / 100 = 6. vibratePhone 1 vibrates, and the end sound takes a
        // wake lock.
        assertEquals(AudioAttributes.USAGE_MEDIA, sound.audioAttributes.usage)
        val audio = systemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(shadowOf(systemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        assertNotNull("the end sound wakes the screen", ShadowPowerManager.getLatestWakeLock())
    }

    @Test
    fun withoutExactAlarmsTheTimerRunsWithoutAnAlarmClock() {
        // When exact alarms are refused, the timer still runs; only the alarm clock entry is left
        // out.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        setup(timer("focus", 10))
        start()
        assertEquals("RUNNING", status())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun pauseKeepsTimeLeftAndResumeGoesOnFromItOnlyWhenPaused() {
        setup(timer("focus", 10, MUSIC))
        clockModule.resumeTimer()
        deliver()
        assertEquals("resume ignores an idle timer", "IDLE", status())

        start()
        idle(3.0)
        // Pausing after 3 s removes the alarm clock, stops the music and offers Resume. Five
        // seconds of idle time later, the stored timeLeft has not moved.
        clockModule.pauseTimer()
        deliver()
        val paused = lastChange().state()
        assertEquals("PAUSED", paused.getString("timerStatus"))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(playing(MUSIC).isEmpty())
        assertEquals("Resume", shown.actions.single().title.toString())
        idle(5.0)
        assertEquals(paused.getDouble("timeLeft"), resolved<ReadableMap>(clockModule::getClockState).getDouble("timeLeft"), 0.0)

        clockModule.resumeTimer()
        deliver()
        assertEquals("RUNNING", status())
        // Resume counts from the paused timeLeft, so half a second past it the countdown has
        // finished.
        idle(paused.getDouble("timeLeft") / 1000 + 0.5)
        assertEquals(ACTION_FINISH_COUNTDOWN, lastChange().getString("action"))
    }

    @Test
    fun theNotificationButtonStartsAndResumesTheTimer() {
        setup(timer("focus", 10))
        // The idle notification's single button starts the timer; on a paused timer, the same
        // button sends ACTION_RESUME_TIMER.
        shown.actions.single().actionIntent.send()
        deliver()
        assertEquals("RUNNING", status())

        clockModule.pauseTimer()
        deliver()
        shown.actions.single().actionIntent.send()
        deliver()
        assertEquals(CountdownClockService.ACTION_RESUME_TIMER, lastChange().getString("action"))
        assertEquals("RUNNING", status())
    }

    @Test
    fun skipMovesOnWithoutTheEndSoundAndWrapsToTheFirstTimer() {
        setup(timer("focus", 10), timer("break", 5))
        start()
        // Skipping moves to the next timer in IDLE, and skipping the last one wraps to index 0. No
        // player with an android.resource source is ever created, so a skip never sounds.
        clockModule.skipTimer()
        deliver()
        assertEquals("break", timerId())
        assertEquals("IDLE", status())
        clockModule.skipTimer()
        deliver()
        assertEquals(0, lastChange().state().getInt("timerIndex"))
        assertEquals("focus", timerId())
        assertTrue(players.none { shadowOf(it).dataSource?.toString()?.contains("android.resource") == true })
    }

    @Test
    fun stopTimerPutsTheCurrentTimerBackToIdleWithItsFullDuration() {
        setup(timer("focus", 10), timer("break", 5, MUSIC))
        // Skip to break first, so the stop shows that it keeps timerIndex 1 rather than returning
        // to the first timer.
        clockModule.skipTimer()
        deliver()
        start()
        idle(2.0)
        clockModule.stopTimer()
        deliver()

        // Stop resets break to IDLE with its full 5000 ms and targetTime 0, clears the alarm clock
        // and music, and shows break 0:05.
        val state = lastChange().state()
        assertEquals(CountdownClockService.ACTION_STOP_TIMER, lastChange().getString("action"))
        assertEquals("IDLE", state.getString("timerStatus"))
        assertEquals(1, state.getInt("timerIndex"))
        assertEquals(5000.0, state.getDouble("timeLeft"), 0.0)
        assertEquals(0.0, state.getDouble("targetTime"), 0.0)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(playing(MUSIC).isEmpty())
        assertEquals("break 0:05", shown.title())
        // 6 s is past the 5 s duration, so a countdown still running would have sent a finish
        // event by now.
        idle(6.0)
        assertEquals("the countdown is cancelled", CountdownClockService.ACTION_STOP_TIMER, lastChange().getString("action"))
    }

    @Test
    fun playAudioPlaysANamedSoundOrStreamsAndStopAudioStopsIt() {
        // The test expects bird.mp3 to play the res/raw sound bird. The alarm type uses
        // USAGE_ALARM; vibrate 0, volume -1 and isEndOfTimer 0 give no vibration and no wake lock.
        clockModule.playAudio("bird.mp3", "alarm", 0, -1, 0)
        deliver()
        val sound = playing(rawUri("bird").toString()).single()
        assertEquals(AudioAttributes.USAGE_ALARM, sound.audioAttributes.usage)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        assertTrue(!shadowOf(systemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)

        // A URL is streamed instead, and it replaces the earlier sound. idle lets its asynchronous
        // prepare start it.
        clockModule.playAudio(MUSIC, "alarm", 1, 100, 1)
        deliver()
        idle(0.0)
        assertEquals(1, playing(MUSIC).size)
        assertTrue(playing(rawUri("bird").toString()).isEmpty())

        clockModule.stopAudio()
        deliver()
        assertTrue(playing(MUSIC).isEmpty())
    }

    @Test
    fun getClockAndGetClockStateResolveEmptyWhenNothingIsStored() {
        assertEquals(0, resolved<ReadableArray>(clockModule::getClock).size())
        // With nothing stored, getClock resolves an empty array and getClockState resolves null
        // rather than rejecting.
        assertNull(resolved<ReadableMap?>(clockModule::getClockState))
    }

    @Test
    fun notificationPermissionIsCheckedAndItsSettingsOpened() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, resolved<Boolean>(clockModule::checkNotificationPermission))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(false, resolved<Boolean>(clockModule::checkNotificationPermission))

        clockModule.openNotificationSettings()
        // The settings intent names this app's package.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun stopClockStopsTheServiceAndARunningTimerIsRestoredLater() {
        setup(timer("focus", 60))
        start()
        // The service is stopped and destroyed, but the saved running state survives. A later
        // initClock within the window restores focus and keeps it ticking instead of using the
        // passed clock.
        clockModule.stopClock()
        deliverStop()

        init(60000.0, timer("other", 5))
        idle(1.0)
        assertEquals("focus", timerId())
        assertEquals("RUNNING", eventsNamed("CountdownTickEvent").last().state().getString("timerStatus"))
    }

    @Test
    fun anEmptyTimerListFallsBackToTheDefaultTimerAndABadLabelToTheAppName() {
        setup()
        assertEquals("id-timer-default", timerId())

        // %q is not a valid format conversion, so the label cannot be formatted and the title
        // falls back to the app name.
        setup(timer("focus", 10).apply { putMap("defaultNotification", notice("%d %q", "Start")) })
        assertEquals("Pomodoro Timer", shown.title())
    }
}
