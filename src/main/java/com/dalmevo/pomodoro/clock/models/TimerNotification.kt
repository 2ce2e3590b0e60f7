/*
 * Holds the four texts of a notification: sub text, title, content and action label. It is
 * Parcelable, so a Timer can nest it inside its own Parcel.
 */
package com.dalmevo.pomodoro.clock.models

import android.os.Parcel
import android.os.Parcelable

data class TimerNotification(
    val subText : String,
    val contentTitle : String,
    val contentText: String,
    val actionLabel : String
) : Parcelable {

    // Constructor to create TimerNotification from a Parcel
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )


    /**
     * Strings are written in the order the Parcel constructor reads them, and a null read there
     * becomes "".
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(subText)
        parcel.writeString(contentTitle)
        parcel.writeString(contentText)
        parcel.writeString(actionLabel)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimerNotification> {
        override fun createFromParcel(parcel: Parcel): TimerNotification {
            return TimerNotification(parcel)
        }

        override fun newArray(size: Int): Array<TimerNotification?> {
            return arrayOfNulls(size)
        }
    }
}
