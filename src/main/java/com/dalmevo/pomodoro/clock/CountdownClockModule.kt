/*
 * Turns JavaScript calls into intents for CountdownClockService and reads saved clock data back
 * through promises. Each command method builds an explicit intent to the service, sets one of the
 * service's action constants, adds parcelled Clock data or audio extras where needed, and passes
 * it to startForegroundService. That helper picks the start call by API level and falls back to a
 * plain startService if the first call throws. Reads go through SharedPreferencesHelper, which the
 * init block prepares when the module is built, before React calls any method.
 */
package com.dalmevo.pomodoro.clock

import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.dalmevo.pomodoro.clock.utils.JSONUtils
import com.dalmevo.pomodoro.clock.utils.PermissionHelper
import com.dalmevo.pomodoro.clock.utils.SharedPreferencesHelper

class CountdownClockModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the context of the most recently built module so other code can reach it without the
     * module instance. The private setter means only this class assigns it, and each new module
     * replaces the old value.
     */
    companion object {
        private const val TAG = "CountdownClockModule"
        
        // Static reference to the react context
        var reactContext: ReactApplicationContext? = null
            private set
    }
    
    /**
     * Runs at construction, so the preferences helper is ready before getClock or getClockState
     * read from it.
     */
    init {
        Companion.reactContext = reactContext
        SharedPreferencesHelper.init(reactApplicationContext)
    }

    /**
     * JavaScript finds this module in React Native's NativeModules under this exact name, so
     * renaming it breaks every caller on that side.
     */
    override fun getName(): String {
        return "CountdownClockModule"
    }

    /**
     * React Native reads these once when it exposes the module. Besides the action names, it
     * passes two EVENT_ names that no method in this class uses.
     */
    override fun getConstants(): Map<String, Any> {
        // The same action names that the methods below set on their intents.
        return mapOf(
            "ACTION_START_SERVICE" to CountdownClockService.ACTION_START_SERVICE,
            "ACTION_SETUP_CLOCK" to CountdownClockService.ACTION_SETUP_CLOCK,
            "ACTION_UPDATE_CLOCK" to CountdownClockService.ACTION_UPDATE_CLOCK,
            "ACTION_START_TIMER" to CountdownClockService.ACTION_START_TIMER,
            "ACTION_PAUSE_TIMER" to CountdownClockService.ACTION_PAUSE_TIMER,
            "ACTION_RESUME_TIMER" to CountdownClockService.ACTION_RESUME_TIMER,
            "ACTION_SKIP_TIMER" to CountdownClockService.ACTION_SKIP_TIMER,
            "ACTION_STOP_TIMER" to CountdownClockService.ACTION_STOP_TIMER,
            "ACTION_FINISH_COUNTDOWN" to CountdownClockService.ACTION_FINISH_COUNTDOWN,
            "ACTION_PLAY_AUDIO" to CountdownClockService.ACTION_PLAY_AUDIO,
            "ACTION_STOP_AUDIO" to CountdownClockService.ACTION_STOP_AUDIO,
            "EVENT_COUNTDOWN_TICK" to CountdownClockService.EVENT_COUNTDOWN_TICK,
            "EVENT_CHANGE_ACTION" to CountdownClockService.EVENT_CHANGE_ACTION
        )
    }

    /**
     * On API 26 and above it must use startForegroundService. Below that, only startService
     * exists. On API 33 and above a missing notification permission only produces a warning, and
     * the start still goes ahead. If the first start throws, it retries with startService. If that
     * also fails, it only logs. Callers get no error either way.
     */
    private fun startForegroundService(intent: Intent) {
        try {
            // On Android 13+ a missing notification permission is only logged
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!PermissionHelper.hasNotificationPermission(reactApplicationContext)) {
                        Log.w(TAG, "Notification permission not granted, service may not show notifications")
                    }
                }
                // Android expects a service started this way to call startForeground soon
                // afterwards.
                reactApplicationContext.startForegroundService(intent)
            } else {
                reactApplicationContext.startService(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting foreground service: ${e.message}")
            // Any exception from the chosen start call lands here, including one thrown by
            // startForegroundService itself.
            try {
                // Fallback to regular service
                reactApplicationContext.startService(intent)
            } catch (ex: Exception) {
                Log.e(TAG, "Error starting regular service: ${ex.message}")
            }
        }
    }

    @ReactMethod
    fun initClock(clockMap: ReadableMap, timeResetInMs: Double) {
        val clock = JSONUtils.convertReadableMapToClock(clockMap)
        
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.putExtra(CountdownClockService.INTENT_CLOCK_DATA, clock)
        intent.putExtra(CountdownClockService.INTENT_TIME_RESET_DATA, timeResetInMs.toLong())
        startForegroundService(intent)
    }

    @ReactMethod
    fun stopClock() {
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        // This method stops the service directly rather than sending an action through
        // startForegroundService. It has no try/catch, so an exception here reaches React Native.
        reactApplicationContext.stopService(intent)
    }

    @ReactMethod
    fun setupClock(clockMap: ReadableMap) {
        val clock = JSONUtils.convertReadableMapToClock(clockMap)
        
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_SETUP_CLOCK
        intent.putExtra(CountdownClockService.INTENT_CLOCK_DATA, clock)
        startForegroundService(intent)
    }

    @ReactMethod
    fun updateClock(clockMap: ReadableMap) {
        val clock = JSONUtils.convertReadableMapToClock(clockMap)
        
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_UPDATE_CLOCK
        intent.putExtra(CountdownClockService.INTENT_CLOCK_DATA, clock)
        startForegroundService(intent)
    }

    @ReactMethod
    fun startTimer() {
        // This timer command and the four after it carry no extras, only an action for the service
        // to switch on.
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_START_TIMER
        startForegroundService(intent)
    }

    @ReactMethod
    fun pauseTimer() {
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_PAUSE_TIMER
        startForegroundService(intent)
    }

    @ReactMethod
    fun resumeTimer() {
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_RESUME_TIMER
        startForegroundService(intent)
    }

    @ReactMethod
    fun skipTimer() {
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_SKIP_TIMER
        startForegroundService(intent)
    }

    @ReactMethod
    fun stopTimer() {
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_STOP_TIMER
        startForegroundService(intent)
    }

    @ReactMethod
    fun playAudio(audioName: String, audioType: String, vibratePhone: Int, volume: Int, type: Int) {
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_PLAY_AUDIO
        intent.putExtra(CountdownClockService.INTENT_EXTRA_AUDIO_NAME, audioName)
        intent.putExtra(CountdownClockService.INTENT_EXTRA_VIBRATE_PHONE, vibratePhone)
        intent.putExtra(CountdownClockService.INTENT_EXTRA_AUDIO_TYPE, audioType)
        intent.putExtra(CountdownClockService.INTENT_EXTRA_VOLUME, volume)
        intent.putExtra(CountdownClockService.INTENT_EXTRA_TYPE, type)
        startForegroundService(intent)
    }

    @ReactMethod
    fun stopAudio() {
        val intent = Intent(reactApplicationContext, CountdownClockService::class.java)
        intent.action = CountdownClockService.ACTION_STOP_AUDIO
        startForegroundService(intent)
    }

    @ReactMethod
    fun getClock(promise: Promise) {
        try {
            val clock = SharedPreferencesHelper.getClock()
            val result = WritableNativeArray()
            
            if (clock != null) {
                clock.timers?.forEach { timer ->
                    result.pushMap(JSONUtils.convertTimerToWritableMap(timer))
                }
            }
            
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("Error", e)
        }
    }

    @ReactMethod
    fun getClockState(promise: Promise) {
        try {
            val clockState = SharedPreferencesHelper.getClockState()
            // When no state is stored, it resolves null, so JavaScript must handle a missing
            // result as well as a rejection.
            val result = if (clockState != null) JSONUtils.convertClockStateToWritableMap(clockState) else null
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("Error", e)
        }
    }

    @ReactMethod
    fun checkNotificationPermission(promise: Promise) {
        try {
            // This resolves a plain boolean from the helper, and an exception rejects with the
            // code "Error".
            promise.resolve(PermissionHelper.hasNotificationPermission(reactApplicationContext))
        } catch (e: Exception) {
            promise.reject("Error", e)
        }
    }

    @ReactMethod
    fun openNotificationSettings() {
        try {
            PermissionHelper.openNotificationSettings(reactApplicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening notification settings: ${e.message}")
        }
    }
}
