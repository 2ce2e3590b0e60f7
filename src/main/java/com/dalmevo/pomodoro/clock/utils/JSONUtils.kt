/*
 * Translates timer configuration between React Native bridge maps and the Kotlin clock models in
 * both directions, and holds no state of its own. Incoming data runs from
 * convertReadableMapToClock through the timer-list helper to one notification converter per
 * notification slot. Outgoing data runs from convertClockStateToWritableMap through
 * convertTimerToWritableMap to the notification writer. Numbers cross the bridge as doubles, so
 * the reading side narrows them to Int or Long and the writing side widens them back. Missing
 * strings become empty strings rather than nulls, so the models never receive null text.
 */
package com.dalmevo.pomodoro.clock.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.dalmevo.pomodoro.clock.models.Clock
import com.dalmevo.pomodoro.clock.models.ClockState
import com.dalmevo.pomodoro.clock.models.Timer
import com.dalmevo.pomodoro.clock.models.TimerNotification

object JSONUtils {
    // Convert ReadableMap to Clock object
    fun convertReadableMapToClock(clockMap: ReadableMap): Clock {
        // Each string field falls back to an empty string when the map yields null, so a Clock is
        // still built from a partial map.
        val id = clockMap.getString("id") ?: ""
        val name = clockMap.getString("name") ?: ""
        // toInt truncates toward zero, so a volume of 0.9 from JavaScript becomes 0 and 2.9
        // becomes 2; vibratePhone below is narrowed the same way.
        val audioVolume = clockMap.getDouble("audioVolume").toInt()
        val audioType = clockMap.getString("audioType") ?: ""
        val vibratePhone = clockMap.getDouble("vibratePhone").toInt()
        // An absent or null timers array gives an empty list instead of failing.
        val timers = clockMap.getArray("timers")?.let {
            convertReadableArrayToTimerList(it)
        } ?: emptyList()

        return Clock(
            id = id,
            name = name,
            audioVolume = audioVolume,
            audioType = audioType,
            vibratePhone = vibratePhone,
            timers = timers
        )
    }

    // Helper function to convert ReadableArray to List<Timer>
    private fun convertReadableArrayToTimerList(readableArray: ReadableArray): List<Timer> {
        val timerList = mutableListOf<Timer>()
        // Timers are appended in array order, but dropped entries shift the positions that follow.
        // With source entries 0 to 2 and entry 1 missing a notification, source entry 2 lands at
        // list position 1.
        for (i in 0 until readableArray.size()) {
            val timerMap = readableArray.getMap(i)
            val id = timerMap.getString("id") ?: ""
            // The duration arrives as a double and is truncated to a Long, so 1500.7 becomes 1500.
            val duration = timerMap.getDouble("duration").toLong()
            val musicName = timerMap.getString("musicName") ?: ""
            val audioName = timerMap.getString("audioName") ?: ""
            val nextTimer = timerMap.getDouble("nextTimer").toInt()
            // A notification is converted only when its map is present; a null here is what makes
            // the check below discard the timer.
            val defaultNotification = timerMap.getMap("defaultNotification")?.let { convertReadableMapToTimerNotification(it) }
            val runningNotification = timerMap.getMap("runningNotification")?.let { convertReadableMapToTimerNotification(it) }
            val pausedNotification = timerMap.getMap("pausedNotification")?.let { convertReadableMapToTimerNotification(it) }
            // Timers missing any of the notifications are skipped
            if (defaultNotification != null && runningNotification != null && pausedNotification != null) {
                val timer = Timer(
                    id = id,
                    duration = duration,
                    musicName = musicName,
                    audioName = audioName,
                    nextTimer = nextTimer,
                    defaultNotification = defaultNotification,
                    runningNotification = runningNotification,
                    pausedNotification = pausedNotification
                )
                timerList.add(timer)
            }
        }
        return timerList
    }

    // Helper function to convert ReadableMap to TimerNotification object
    private fun convertReadableMapToTimerNotification(notificationMap: ReadableMap): TimerNotification {
        // All four notification texts default to empty strings, so this converter never fails on a
        // null string.
        return TimerNotification(
            subText = notificationMap.getString("subText") ?: "",
            contentTitle = notificationMap.getString("contentTitle") ?: "",
            contentText = notificationMap.getString("contentText") ?: "",
            actionLabel = notificationMap.getString("actionLabel") ?: ""
        )
    }

    /**
     * Builds the map sent back to JavaScript, with the nested timer written through
     * convertTimerToWritableMap so its keys match the ones the reading side expects.
     */
    fun convertClockStateToWritableMap(clockState: ClockState): WritableMap {
        val writableMap = Arguments.createMap()

        writableMap.putInt("timerIndex", clockState.timerIndex)
        // The status enum is sent as its constant's name string, so the JavaScript side must
        // compare against those names.
        writableMap.putString("timerStatus", clockState.timerStatus.name)
        // Long time values are widened to doubles because the bridge carries numbers as doubles,
        // and they stay exact only up to 2^53.
        writableMap.putDouble("timeLeft", clockState.timeLeft.toDouble())
        writableMap.putMap("timer", convertTimerToWritableMap(clockState.timer)) // Nested Timer object
        writableMap.putDouble("startedAt", clockState.startedAt.toDouble())
        writableMap.putDouble("lastUserActionAt", clockState.lastUserActionAt.toDouble())
        writableMap.putDouble("targetTime", clockState.targetTime.toDouble())
        // isActive crosses the bridge as an integer, not a boolean.
        writableMap.putInt("isActive", clockState.isActive)

        return writableMap
    }

    // Function to convert Timer to WritableMap
    fun convertTimerToWritableMap(timer: Timer): WritableMap {
        // Uses the same key names that convertReadableArrayToTimerList reads, so the two
        // directions stay symmetric.
        val timerWritableMap: WritableMap = WritableNativeMap()

        timerWritableMap.putString("id", timer.id)
        timerWritableMap.putDouble("duration", timer.duration.toDouble()) // Kotlin Long to Double
        timerWritableMap.putString("musicName", timer.musicName)
        timerWritableMap.putString("audioName", timer.audioName)
        timerWritableMap.putDouble("nextTimer", timer.nextTimer.toDouble()) // Kotlin Int to Double
        timerWritableMap.putMap(
            "defaultNotification",
            convertTimerNotificationToWritableMap(timer.defaultNotification)
        ) // Nested TimerNotification
        timerWritableMap.putMap(
            "runningNotification",
            convertTimerNotificationToWritableMap(timer.runningNotification)
        ) // Nested TimerNotification
        timerWritableMap.putMap(
            "pausedNotification",
            convertTimerNotificationToWritableMap(timer.pausedNotification)
        ) // Nested TimerNotification

        return timerWritableMap
    }

    // Function to convert TimerNotification to WritableMap
    private fun convertTimerNotificationToWritableMap(timerNotification: TimerNotification): WritableMap {
        val timerNotificationWritableMap: WritableMap = WritableNativeMap()

        timerNotificationWritableMap.putString(
            "subText",
            timerNotification.subText
        )
        timerNotificationWritableMap.putString(
            "contentTitle",
            timerNotification.contentTitle
        )
        timerNotificationWritableMap.putString(
            "contentText",
            timerNotification.contentText
        )
        timerNotificationWritableMap.putString(
            "actionLabel",
            timerNotification.actionLabel
        )

        return timerNotificationWritableMap
    }
}
