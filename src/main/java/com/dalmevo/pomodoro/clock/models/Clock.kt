/*
 * Holds a clock's settings and its ordered list of timers, and lets the whole object travel inside
 * an Intent extra as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.dalmevo.pomodoro.clock.models

import android.os.Parcel
import android.os.Parcelable

data class Clock(
    val id: String,
    val name: String,
    val audioVolume: Int,
    val audioType: String,
    val vibratePhone: Int,
    val timers: List<Timer>
) : Parcelable {
    
    /**
     * A null string becomes "" and a missing timer list becomes empty, so a rebuilt Clock never
     * holds nulls.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.createTypedArrayList(Timer.CREATOR) ?: emptyList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(audioVolume)
        parcel.writeString(audioType)
        parcel.writeInt(vibratePhone)
        // This pairs with createTypedArrayList(Timer.CREATOR) in the parcel constructor.
        parcel.writeTypedList(timers)
    }

    override fun describeContents(): Int = 0

    /**
     * Android rebuilds parcels by looking up a static CREATOR, and naming the companion CREATOR
     * provides that field.
     */
    companion object CREATOR : Parcelable.Creator<Clock> {
        override fun createFromParcel(parcel: Parcel): Clock {
            return Clock(parcel)
        }

        override fun newArray(size: Int): Array<Clock?> {
            return arrayOfNulls(size)
        }
        
        // Default clock with a single default timer
        fun default(): Clock {
            return Clock(
                id = "id-clock-default",
                name = "Pomodoro Timer",
                audioVolume = -1,
                audioType = "alarm",
                vibratePhone = 1,
                timers = listOf(Timer.default())
            )
        }
    }
}
