/*
 * Persists a single Clock and a single ClockState as Gson JSON strings under fixed keys in one
 * private preferences file. init must run before any save or get, because otherwise the lateinit
 * field is unset and accessing it throws. Each save overwrites the previous value for its key.
 */
package com.dalmevo.pomodoro.clock.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalmevo.pomodoro.clock.models.Clock
import com.dalmevo.pomodoro.clock.models.ClockState

object SharedPreferencesHelper {
    private const val PREF_FILE_NAME = "notification_prefs"
    private const val KEY_CLOCK = "clock"
    private const val KEY_CLOCK_STATE = "clock_state"

    private lateinit var sharedPreferences: SharedPreferences

    fun init(context: Context) {
        // Only the first call's context is used, and later calls keep the existing instance.
        if (!::sharedPreferences.isInitialized) {
            sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        }
    }

    fun saveClock(clock: Clock) {
        val gson = Gson()
        val json = gson.toJson(clock)
        // apply updates memory at once and writes to disk in the background, so a following
        // getClock already sees the new value.
        sharedPreferences.edit().putString(KEY_CLOCK, json).apply()
    }

    fun getClock(): Clock? {
        // A clock that was never saved has no key, so null is returned.
        val json = sharedPreferences.getString(KEY_CLOCK, null)
        return if (json != null) {
            val gson = Gson()
            val type = object : TypeToken<Clock>() {}.type
            gson.fromJson(json, type)
        } else {
            null
        }
    }

    fun saveClockState(clockState: ClockState) {
        val gson = Gson()
        val json = gson.toJson(clockState)
        sharedPreferences.edit().putString(KEY_CLOCK_STATE, json).apply()
    }

    fun getClockState(): ClockState? {
        val json = sharedPreferences.getString(KEY_CLOCK_STATE, null)
        return if (json != null) {
            val gson = Gson()
            val type = object : TypeToken<ClockState>() {}.type
            gson.fromJson(json, type)
        } else {
            null
        }
    }
}
