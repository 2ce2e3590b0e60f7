/*
 * Lists the three states a timer can be in: idle, running, paused.
 */
package com.dalmevo.pomodoro.clock.models

enum class TimerStatus {
    IDLE,
    RUNNING,
    PAUSED
}
