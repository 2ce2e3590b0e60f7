/*
 * Captures where a clock stands: which timer is current, its status, the time left, and several
 * timestamps. The state is parcelled field by field in one fixed order. The current Timer travels
 * as a nested Parcelable and is read back with the overload that suits the API level. default
 * builds an idle starting state for a given timer.
 */
package com.dalmevo.pomodoro.clock.models

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

data class ClockState(
    val timerIndex: Int,
    var timerStatus: TimerStatus,
    val timeLeft: Long,
    val timer: Timer,
    val startedAt: Long,
    val lastUserActionAt: Long,
    val targetTime: Long,
    val isActive: Int
) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them. A null status string falls back
     * to IDLE, but an unknown name makes valueOf throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        TimerStatus.valueOf(parcel.readString() ?: TimerStatus.IDLE.name),
        parcel.readLong(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and above uses the typed overload, older versions use the deprecated one, and
            // a null result becomes Timer.default().
            parcel.readParcelable(Timer::class.java.classLoader, Timer::class.java)
        } else {
            @Suppress("DEPRECATION")
            parcel.readParcelable(Timer::class.java.classLoader)
        } ?: Timer.default(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(timerIndex)
        // The status is stored by enum name, so renaming a TimerStatus constant breaks reading
        // parcels written before the rename.
        parcel.writeString(timerStatus.name)
        parcel.writeLong(timeLeft)
        parcel.writeParcelable(timer, flags)
        parcel.writeLong(startedAt)
        parcel.writeLong(lastUserActionAt)
        parcel.writeLong(targetTime)
        parcel.writeInt(isActive)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ClockState> {
        override fun createFromParcel(parcel: Parcel): ClockState {
            return ClockState(parcel)
        }

        override fun newArray(size: Int): Array<ClockState?> {
            return arrayOfNulls(size)
        }
        
        // Idle state with the full timer duration left
        fun default(timer: Timer = Timer.default()): ClockState {
            // Time left starts at the timer's full duration, every timestamp is zero, and isActive
            // is 0.
            return ClockState(
                timerIndex = 0,
                timerStatus = TimerStatus.IDLE,
                timeLeft = timer.duration,
                timer = timer,
                startedAt = 0,
                lastUserActionAt = 0,
                targetTime = 0,
                isActive = 0
            )
        }
    }
}
