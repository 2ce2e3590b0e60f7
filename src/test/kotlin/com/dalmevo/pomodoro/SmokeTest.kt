package com.dalmevo.pomodoro

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest : AppTestSupport() {
    @Test
    fun startsService() {
        clockModule.startTimer()
        deliver()
        assertEquals(1, eventsNamed("ChangeActionEvent").size)
    }
}
