/*
 * Drives the notification native module the way JS and the user would, under Robolectric, and
 * checks what Android ends up holding. Each test schedules through schedule, fires the shadow
 * AlarmManager's alarms, then inspects the posted notifications, the stored rows, the armed
 * alarms, the shadow MediaPlayer's playback and the events sent to JS. Button tests first store
 * the pomo details the handlers read, then press a button on a posted notification. The main
 * looper must be idled after every alarm or PendingIntent, because the receivers run there. Only
 * then do rows, alarms and notifications show the result.
 */
package com.dalmevo.pomodoro.notification

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NotificationTest : NotificationTestSupport() {

    /**
     * Stores the pomo that the button handlers read: 25-minute focus, 5-minute short break,
     * 15-minute long break and 4 sets, with currentIndex, the current period's fireDate and one
     * history entry. A fireDate of later(-1000) marks the period as already over, so buttons act
     * on it.
     */
    private fun storeDetails(currentIndex: Int, fireDate: Double) {
        val pomo = JSONObject().put("focusTime", 25).put("shortBreakTime", 5).put("longBreakTime", 15).put("numOfSet", 4)
            .put("name", "Work").put("color", "#e53935")
        val history = JSONObject().put("startedAt", 1000.0).put("finishedAt", 2000.0).put("type", "focus").put("name", "Work")
            .put("color", "#e53935")
        val details = JSONObject().put("pomo", pomo).put("currentIndex", currentIndex).put("fireDate", fireDate).put("history", history)
        resolved<Any?> { notificationModule.setDetailsToStorage(details.toString(), it) }
    }

    /**
     * Parses the stored details back so that tests can check the fields the handlers rewrote.
     */
    private fun storedDetails() = JSONObject(resolved<String>(notificationModule::getDetailsFromStorage))

    /** Posts a notification of this category, then presses its button as the user does. */
    private fun press(categoryId: String, button: Int = 1) {
        // A fire date one second in the past lets the next line post the notification at once;
        // single() on the next-but-one line needs nothing else to be showing.
        schedule(later(-1000), categoryId)
        // Passing the current time fires only alarms already due, so anything the handler arms for
        // later stays armed for the assertions.
        fireAlarms(System.currentTimeMillis())
        // Button 1 is the second action, for example "Take a break 😜" on a focus notification; 0
        // is "Not now".
        posted.single().actions[button].actionIntent.send()
        // The PendingIntent's broadcast is handled only once the looper runs, so the assertions
        // must wait until after this.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun addNotificationRequestArmsAnAlarmThatPostsTheNotification() {
        val fireDate = later(60000)
        schedule(fireDate, "id-notification-finish-focus", "Time for a break", "FOCUS DONE")
        assertEquals(fireDate, rows.single().fireDate, 0.0)
        // The alarm triggers at the same millisecond that the row stores; later() yields whole
        // milliseconds, so toLong drops nothing.
        assertEquals(fireDate.toLong(), alarmManager.scheduledAlarms.single().triggerAtMs)

        fireAlarms()
        val notification = posted.single()
        assertEquals("FOCUS DONE", notification.title())
        assertEquals("Time for a break", notification.text())
        // Posting removes the row, so a fired notification is never armed again.
        assertTrue(rows.isEmpty())
        // The "bird" raw sound is registered before each test; the "alarm" soundType and the
        // vibration of 300 from details() give the alarm usage and the vibration.
        val sound = playing(rawUri("bird").toString()).single()
        assertEquals(AudioAttributes.USAGE_ALARM, sound.audioAttributes.usage)
        assertTrue(shadowOf(systemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
    }

    @Test
    fun aRequestWithoutMessageOrFireDateStoresAndArmsNothing() {
        // Missing message and missing fireDate are each checked on their own; neither leaves a row
        // or an alarm.
        schedule(later(60000), message = null)
        schedule(null)
        assertTrue(rows.isEmpty())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun eachCategoryGetsItsButtons() {
        listOf("id-notification-finish-focus", "id-notification-finish-short-break", "id-notification-finish-long-break")
            .forEach { category -> schedule(later(-1), category, title = category) }
        // With no categoryId the notification has no actions, which buttons() reports as an empty
        // list.
        schedule(later(-1), title = "none")
        fireAlarms()

        val buttons = posted.associate { it.title() to it.buttons() }
        assertEquals(listOf("Not now", "Take a break 😜"), buttons["id-notification-finish-focus"])
        assertEquals(listOf("Not now", "Refocus 😎"), buttons["id-notification-finish-short-break"])
        assertEquals(listOf("Not now", "Start new pomo 💪"), buttons["id-notification-finish-long-break"])
        assertEquals(emptyList<String>(), buttons["none"])
    }

    @Test
    fun updateNotificationSettingChangesTheLastStoredNotification() {
        schedule(later(60000))
        schedule(later(120000))
        // fireDate null leaves fireDate out of the setting, so only sound and vibration fields are
        // sent.
        val setting = details(null).apply {
            putString("soundName", "whistle.mp3")
            putString("soundType", "music")
            putDouble("soundVolume", 30.0)
            putBoolean("playSound", false)
            putDouble("vibration", 0.0)
        }
        resolved<Any?> { notificationModule.updateNotificationSetting(setting, it) }

        // Destructuring needs at least two rows; only the later one is changed, and the first
        // keeps bird.mp3.
        val (first, last) = rows
        assertEquals("bird.mp3", first.soundName)
        assertEquals(listOf("whistle.mp3", "music", 30.0, false, 0.0), listOf(last.soundName, last.soundType, last.soundVolume, last.isPlaySound, last.vibration))
        // Whistle is registered so that any attempt to play it would show up; with playSound
        // false, nothing plays. The bird sound plays once, from the untouched first row.
        registerSound("whistle")
        fireAlarms()
        assertTrue("playSound false plays nothing", playing(rawUri("whistle").toString()).isEmpty())
        assertEquals(1, playing(rawUri("bird").toString()).size)
    }

    @Test
    fun cancelAllScheduleNotificationsCancelsAlarmsAndDeletesRows() {
        schedule(later(60000))
        schedule(later(120000))
        resolved<Any?>(notificationModule::cancelAllScheduleNotifications)

        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(rows.isEmpty())
        // A boot broadcast rearms from the stored rows, so no alarm coming back proves that the
        // rows are gone, not just the alarms.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun removeAllFiredNotificationsClearsThePostedOnes() {
        schedule(later(-1))
        fireAlarms()
        assertEquals(1, posted.size)
        notificationModule.removeAllFiredNotifications()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun ringtonesAreListedFoundAndPlayed() {
        Robolectric.setupContentProvider(RingtoneProvider::class.java, "media")
        val uris = RingtoneProvider.TITLES.indices.map { "content://media/internal/audio/media/${it + 1}" }
        // Gives each ringtone URI a 1000 ms duration with no prepare delay, so the shadow player
        // can play it.
        uris.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(it)), ShadowMediaPlayer.MediaInfo(1000, 0)) }

        val titles = resolved<ReadableArray>(notificationModule::getRingtones)
        assertEquals(RingtoneProvider.TITLES, (0 until titles.size()).map { titles.getString(it) })
        // "helium" finds Helium at index 1, so the lookup ignores case; a missing title gives
        // index -1.
        assertEquals(1, resolved<ReadableMap> { notificationModule.findRingtoneIndex("helium", it) }.getInt("index"))
        assertEquals(-1, resolved<ReadableMap> { notificationModule.findRingtoneIndex("Xenon", it) }.getInt("index"))
        (systemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        notificationModule.playRingtone("Neon")
        ShadowLooper.idleMainLooper()
        // Neon is the third title, so it is served with id 3, which is uris[2].
        assertEquals(1, playing(uris[2]).size)
    }

    @Test
    fun historiesAreLoadedWithoutIdsAndRemoved() {
        // Pressing "Take a break" on a finished focus is what writes the stored history into the
        // histories.
        storeDetails(1, later(-1000))
        press("id-notification-finish-focus")

        val histories = resolved<ReadableArray>(notificationModule::loadHistoriesFromStorage)
        val history = histories.getMap(0).toHashMap()
        // Exact map equality means the loaded entry carries no id or other extra key.
        assertEquals(mapOf("startedAt" to 1000.0, "finishedAt" to 2000.0, "type" to "focus", "name" to "Work", "color" to "#e53935"), history)

        notificationModule.removeHistoriesInStorage()
        assertEquals(0, resolved<ReadableArray>(notificationModule::loadHistoriesFromStorage).size())
    }

    @Test
    fun storageKeepsOneValuePerKey() {
        // A key never set resolves to null rather than rejecting.
        assertNull(resolved<String?> { notificationModule.getStorage("theme", it) })
        resolved<Any?> { notificationModule.setStorage("theme", "dark", it) }
        resolved<Any?> { notificationModule.setStorage("theme", "light", it) }
        assertEquals("light", resolved<String> { notificationModule.getStorage("theme", it) })
        // Counting rows shows that a second setStorage replaces the value in place instead of
        // adding a row.
        Database(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM storageTbl WHERE storage_key = ?", arrayOf("theme")).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }

        // The details are kept as the raw string and returned unchanged.
        resolved<Any?> { notificationModule.setDetailsToStorage("{\"currentIndex\":2}", it) }
        assertEquals("{\"currentIndex\":2}", resolved<String>(notificationModule::getDetailsFromStorage))
    }

    @Test
    fun playSoundNotificationPlaysOnTheGivenStreamAndAToastShows() {
        registerSound("knock")
        resolved<Any?> { notificationModule.playSoundNotification("knock.mp3", 50, "music", it) }
        assertEquals(AudioAttributes.USAGE_MEDIA, playing(rawUri("knock").toString()).single().audioAttributes.usage)
        val audio = systemService(Context.AUDIO_SERVICE) as AudioManager
        // A volume of 50 means half of the stream's maximum, rounded down by integer division;
        // "music" picks the music stream and media usage.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A device's MediaPlayer answers a missing raw sound with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, rawUri("nosuchsound")), java.io.IOException("Prepare failed"))
        // The test goes on only if the call still returns normally when the player fails to
        // prepare.
        resolved<Any?> { notificationModule.playSoundNotification("nosuchsound", 50, "alarm", it) }

        notificationModule.showToastAndroid("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun takingABreakSchedulesTheRefocusNotificationAndSavesTheDetails() {
        storeDetails(1, later(-1000))
        press("id-notification-finish-focus")

        val next = rows.single()
        assertEquals("TIME TO REFOCUS", next.title)
        assertEquals("id-notification-finish-short-break", next.categoryId)
        // The message names the length of the focus that follows the break: 25 minutes from the
        // stored pomo.
        assertTrue(next.message.endsWith("Your next pomo is 25 mins"))
        // The refocus alarm is 5 minutes ahead, the short break; the 2-second tolerance covers the
        // time the test takes to run.
        assertEquals(later(5 * 60000), alarmManager.scheduledAlarms.single().triggerAtMs.toDouble(), 2000.0)
        val details = storedDetails()
        // Taking a break keeps currentIndex at 1, marks the status as relaxing and records a
        // "relax" history.
        assertEquals(listOf("relaxing", 1, "relax"), listOf(details.getString("status"), details.getInt("currentIndex"), details.getJSONObject("history").getString("type")))
        assertEquals(next.fireDate, details.getDouble("fireDate"), 0.0)
        // The pressed notification is dismissed.
        assertTrue(posted.isEmpty())
        // JS is told which action ran, as the last event sent.
        assertEquals("onNotificationAction" to "id-action-relax", events.last())
    }

    @Test
    fun noActionEventReachesJsWhileTheAppIsInTheBackground() {
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName))
        // A cached importance makes the app count as in the background, yet the next period is
        // still scheduled.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(systemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
        storeDetails(1, later(-1000))
        press("id-notification-finish-focus")
        assertEquals("TIME TO REFOCUS", rows.single().title)
        assertTrue(events.none { it.first == "onNotificationAction" })
    }

    @Test
    fun focusAdvancesTheSetAndTheLastOneEarnsALongBreak() {
        storeDetails(3, later(-1000))
        // Refocusing after the short break in set 3 advances to set 4. That is the last set, so
        // the coming focus is titled LONG BREAK and its message names the 15-minute break that
        // follows it.
        press("id-notification-finish-short-break")
        assertEquals(listOf("LONG BREAK", "id-notification-finish-focus"), rows.single().let { listOf(it.title, it.categoryId) })
        assertTrue(rows.single().message.endsWith("Your next break is 15 mins"))
        assertEquals(4, storedDetails().getInt("currentIndex"))
        // The next alarm is one focus length ahead: 25 minutes.
        assertEquals(later(25 * 60000), rows.single().fireDate, 2000.0)

        storeDetails(4, later(-1000))
        // Ending the focus of set 4 schedules the 15-minute long break. rows.last() is needed
        // because the row from the first press is still stored.
        press("id-notification-finish-focus")
        assertEquals(listOf("KEEP IT GOING", "id-notification-finish-long-break"), rows.last().let { listOf(it.title, it.categoryId) })
        assertEquals(later(15 * 60000), rows.last().fireDate, 2000.0)

        storeDetails(4, later(-1000))
        press("id-notification-finish-long-break")
        // "Start new pomo" after set 4 of 4 starts over at index 1, so the next focus is followed
        // by a 5-minute short break.
        assertEquals("after the last set the index wraps", 1, storedDetails().getInt("currentIndex"))
        assertEquals("SHORT BREAK", rows.last().title)
        assertTrue(rows.last().message.endsWith("Your next break is 5 mins"))
    }

    @Test
    fun buttonsDoNothingWhileThePeriodRunsAndNotNowClears() {
        // Ten minutes ahead means the focus is still running when the button is pressed.
        val ahead = later(600000)
        storeDetails(1, ahead)
        press("id-notification-finish-focus")
        // Neither the details nor the rows change, and the notification stays up.
        assertEquals(ahead, storedDetails().getDouble("fireDate"), 0.0)
        assertTrue(rows.isEmpty())
        assertEquals(1, posted.size)

        // Button 0, "Not now", only dismisses the notification.
        posted.single().actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun bootCompletedRearmsWhatIsAheadAndPostsWhatPassed() {
        schedule(later(600000), title = "AHEAD")
        schedule(later(-60000), title = "PASSED")
        // Cancels every alarm while the rows stay, as after a reboot.
        alarmManager.scheduledAlarms.forEach { (systemService(Context.ALARM_SERVICE) as android.app.AlarmManager).cancel(it.operation) }

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        // At boot a row whose time has passed is posted at once and removed; a row still ahead is
        // rearmed at its stored fireDate.
        assertEquals("PASSED", posted.single().title())
        assertEquals("AHEAD", rows.single().title)
        assertEquals(rows.single().fireDate.toLong(), alarmManager.scheduledAlarms.single().triggerAtMs)
    }
}
