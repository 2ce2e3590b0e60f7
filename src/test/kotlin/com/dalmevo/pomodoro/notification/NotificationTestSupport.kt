/*
 * Shared setup for the notification tests. It registers the default "bird" sound before each test,
 * reads back the posted notifications and the stored rows, and builds details maps as JS sends
 * them. It schedules through addNotificationRequest and fires due alarms, idling the main looper
 * after each firing so the receivers finish. It also provides a fake media store that serves three
 * ringtone titles for the ringtone tests.
 */
package com.dalmevo.pomodoro.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.dalmevo.pomodoro.AppTestSupport
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Details maps as JS sends them (numbers as doubles), and what Android shows and stores. */
abstract class NotificationTestSupport : AppTestSupport() {
    @Before
    fun registerNotificationSound() = registerSound("bird")

    /**
     * Read afresh from the notification manager's shadow on every access, so it always shows the
     * current state.
     */
    val posted: List<Notification> get() = shadowOf(systemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * Opens the database again on each access, so rows written by receivers are seen.
     */
    val rows: List<NotificationModel> get() = Database(app).notifications

    /**
     * A null fireDate, message or categoryId leaves the key out entirely, as JS does. The defaults
     * are bird.mp3 on the alarm stream at 80, sound on and vibration 300.
     */
    fun details(fireDate: Double?, categoryId: String? = null, message: String? = "Time is up", title: String = "DONE") =
        WritableNativeMap().apply {
            fireDate?.let { putDouble("fireDate", it) }
            message?.let { putString("message", it) }
            categoryId?.let { putString("categoryId", it) }
            putString("title", title)
            putString("soundName", "bird.mp3")
            putString("soundType", "alarm")
            putDouble("soundVolume", 80.0)
            putBoolean("playSound", true)
            putDouble("vibration", 300.0)
        }

    /** addNotificationRequest as JS calls it; ids come from the clock, so calls are a few milliseconds apart. */
    fun schedule(fireDate: Double?, categoryId: String? = null, message: String? = "Time is up", title: String = "DONE") {
        Thread.sleep(3)
        resolved<Any?> { notificationModule.addNotificationRequest(details(fireDate, categoryId, message, title), it) }
    }

    fun fireAlarms(dueBy: Long = Long.MAX_VALUE) {
        // Fires only the alarms due by dueBy, then runs the main looper so that their receivers
        // post, store and rearm.
        alarmManager.scheduledAlarms.filter { it.triggerAtMs <= dueBy }.forEach { alarmManager.fireAlarm(it) }
        ShadowLooper.idleMainLooper()
    }

    fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    fun Notification.buttons() = actions.orEmpty().map { it.title.toString() }

    /**
     * A negative ms gives a past time; the result is a double, as JS numbers are.
     */
    fun later(ms: Long) = (System.currentTimeMillis() + ms).toDouble()

    /** The device's alarm sounds, as the media store serves them. */
    class RingtoneProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // With no projection the cursor has the _id and title columns.
            val cursor = MatrixCursor(projection ?: arrayOf("_id", "title"))
            if (uri.pathSegments.firstOrNull() == "internal") {
                TITLES.forEachIndexed { i, title ->
                    if (uri.lastPathSegment == "media" || uri.lastPathSegment == "${i + 1}") {
                        // The _id column gets the id and every other requested column gets the
                        // title.
                        cursor.addRow(cursor.columnNames.map { if (it == "_id") i + 1 else title })
                    }
                }
            }
            return cursor
        }

        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * The list order fixes the ids: Argon 1, Helium 2, Neon 3.
             */
            val TITLES = listOf("Argon", "Helium", "Neon")
        }
    }
}
