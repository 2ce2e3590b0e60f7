/*
 * Holds one timer's settings: its length in milliseconds, two sound names, an integer nextTimer
 * and three notification texts for the default, running and paused cases. It implements Parcelable
 * so it can travel through Android Parcels. writeToParcel writes the fields in a fixed order, and
 * the Parcel constructor, reached through CREATOR.createFromParcel, reads them back in that same
 * order. The companion also builds a preset timer through default().
 */
package com.dalmevo.pomodoro.clock.models

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

data class Timer (
    val id : String,
    val duration : Long,
    val musicName : String,
    val audioName: String,
    val nextTimer: Int,
    val defaultNotification : TimerNotification,
    val runningNotification : TimerNotification,
    val pausedNotification : TimerNotification
) : Parcelable {

    // constructor to create Timer from Parcel
    constructor (parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and above use the typed readParcelable overload, and older versions use the
            // untyped one; a null result falls back to a notification of four empty strings.
            parcel.readParcelable(TimerNotification::class.java.classLoader, TimerNotification::class.java)
        } else {
            parcel.readParcelable(TimerNotification::class.java.classLoader)
        }  ?: TimerNotification("", "", "", ""),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readParcelable(TimerNotification::class.java.classLoader, TimerNotification::class.java)
        } else {
            parcel.readParcelable(TimerNotification::class.java.classLoader)
        } ?: TimerNotification("", "", "", ""),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readParcelable(TimerNotification::class.java.classLoader, TimerNotification::class.java)
        } else {
            parcel.readParcelable(TimerNotification::class.java.classLoader)
        } ?: TimerNotification("", "", "", "")

    )

    /**
     * Writes must keep the same order as the reads in the Parcel constructor: swapping any two
     * would shift every later read onto the wrong field or type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeLong(duration)
        parcel.writeString(musicName)
        parcel.writeString(audioName)
        parcel.writeInt(nextTimer)
        // Each nested notification is written through its own writeToParcel and read back by the
        // matching readParcelable branch.
        parcel.writeParcelable(defaultNotification, flags)
        parcel.writeParcelable(runningNotification, flags)
        parcel.writeParcelable(pausedNotification, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static CREATOR field on Parcelable classes, so naming the companion
     * CREATOR gives it one.
     */
    companion object CREATOR : Parcelable.Creator<Timer> {
        override fun createFromParcel(parcel: Parcel): Timer {
            return Timer(parcel)
        }

        override fun newArray(size: Int): Array<Timer?> {
            return arrayOfNulls(size)
        }

        fun default(): Timer {
            // duration is 25*60*1000 = 1,500,000 ms, a 25-minute session; only the default and
            // paused notifications carry an action label.
            return Timer(
                id = "id-timer-default",
                duration = 25*60*1000L,
                musicName = "",
                audioName = "pomodoro.mp3",
                nextTimer = 0,
                defaultNotification = TimerNotification(
                    subText = "Default SubText",
                    contentTitle ="Default Title",
                    contentText = "Default Content",
                    actionLabel = "Start"
                ),
                runningNotification = TimerNotification(
                    subText = "Running SubText",
                    contentTitle ="Running Title",
                    contentText = "Running Content",
                    actionLabel = ""
                ),
                pausedNotification = TimerNotification(
                    subText = "Paused SubText",
                    contentTitle ="Paused Title",
                    contentText = "Paused Content",
                    actionLabel = "Resume"
                )
            )

        }
    }

}
