package com.dalmevo.pomodoro.clock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dalmevo.pomodoro.MainActivity
import com.dalmevo.pomodoro.R
import com.dalmevo.pomodoro.clock.models.Clock
import com.dalmevo.pomodoro.clock.models.ClockState
import com.dalmevo.pomodoro.clock.models.Timer
import com.dalmevo.pomodoro.clock.models.TimerNotification
import com.dalmevo.pomodoro.clock.models.TimerStatus
import com.dalmevo.pomodoro.clock.utils.JSONUtils
import com.dalmevo.pomodoro.clock.utils.SharedPreferencesHelper

import java.util.Locale

class CountdownClockService : Service() {

    private var countDownTimer: CountDownTimer? = null
    private lateinit var notificationManager: NotificationManager
    private lateinit var alarmManager: AlarmManager
    var clock: Clock? = null
    lateinit var audioPlayer: AudioInterface
    var clockState : ClockState

    init {
        // init clock state
        clockState = ClockState.default()
    }

    companion object {
        private const val TAG = "CountdownClockService"

        // Intent extra constants
        const val INTENT_CLOCK_DATA = "ClockDataIntent"

        const val INTENT_TIME_RESET_DATA = "TimeResetDataIntent"

        // Intent extra constants
        const val INTENT_EXTRA_AUDIO_NAME = "audioNameIntentExtra"

        const val INTENT_EXTRA_AUDIO_TYPE = "audioTypeIntentExtra"
        const val INTENT_EXTRA_TYPE = "typeIntentExtra"
        const val INTENT_EXTRA_VIBRATE_PHONE = "vibratePhoneIntentExtra"
        const val INTENT_EXTRA_VOLUME = "volumeIntentExtra"

        // Event constants
        const val EVENT_COUNTDOWN_TICK = "CountdownTickEvent"
        const val EVENT_CHANGE_ACTION = "ChangeActionEvent"

        // Service action constants
        const val ACTION_START_SERVICE = "com.countdown.clock.action.START_SERVICE"
        const val ACTION_SETUP_CLOCK = "com.countdown.clock.action.SETUP_CLOCK"
        const val ACTION_UPDATE_CLOCK = "com.countdown.clock.action.UPDATE_CLOCK"
        const val ACTION_START_TIMER = "com.countdown.clock.action.START_TIMER"
        const val ACTION_PAUSE_TIMER = "com.countdown.clock.action.PAUSE_TIMER"
        const val ACTION_RESUME_TIMER = "com.countdown.clock.action.RESUME_TIMER"
        const val ACTION_STOP_TIMER = "com.countdown.clock.action.STOP_TIMER"
        const val ACTION_FINISH_COUNTDOWN = "com.countdown.clock.action.FINISH_COUNTDOWN"
        const val ACTION_SKIP_TIMER = "com.countdown.clock.action.SKIP_TIMER"
        const val ACTION_PLAY_AUDIO = "com.countdown.clock.action.PLAY_AUDIO"
        const val ACTION_STOP_AUDIO = "com.countdown.clock.action.STOP_AUDIO"

        // Notification constants
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "CountdownClockChannel"

        /**
         * Grace window after targetTime within which a restored timer still finishes with its end
         * sound.
         */
        const val IN_ALARM_TIME = 15000L // 15 seconds within the target time

        /**
         * Delay after targetTime at which the alarm clock fires.
         */
        const val DELAY_ALARM_TIME = 3000L // 3 seconds
    }

    override fun onCreate() {
        super.onCreate()

        // Initialize notification manager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Initialize alarmManager
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Create notification channel for Android 8.0+
        createNotificationChannel()

        // Initialize SharedPreferencesHelper
        SharedPreferencesHelper.init(this)

        // Create audio instance
        audioPlayer = AudioPlayer(this)
    }

    override fun onDestroy() {
        // Safely clean up resources
        cancelCountDownTimer()

        // Stop service properly
        stopForegroundService()

        Toast.makeText(this, "Pomodoro Service is closed!", Toast.LENGTH_SHORT).show()

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // This is a started service, not a bound service
        return null
    }

    /**
     *  Handles the service actions; without an action the clock is initialized from saved or intent data.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Runs before any action, so the foreground notification is posted on every start
            // command, including a start of the service itself.
            startForegroundServiceSafely()
            // init curr prevClockState
            val prevClockState = clockState.copy()
            // handle Clock Service actions
            val action = intent?.action
            // Explicit actions return START_NOT_STICKY. Only the init path below returns
            // START_STICKY, and the system may restart it later with a null intent. A null intent
            // keeps the saved state, because the reset window then reads as 0.
            if (intent != null && action != null) {
                when (action) {
                    ACTION_SETUP_CLOCK -> setupClock(intent)
                    ACTION_UPDATE_CLOCK -> updateClock(intent)
                    ACTION_START_TIMER -> {
                        // Always starts from the timer's full duration, not from timeLeft.
                        startCountdown(clockState.timer.duration, true)
                        updateNotification(true)
                    }
                    ACTION_RESUME_TIMER -> resumeCountdown()
                    ACTION_PAUSE_TIMER -> pauseCountdown()
                    ACTION_SKIP_TIMER -> skipCountdown()
                    ACTION_STOP_TIMER -> stopCountdown()
                    ACTION_PLAY_AUDIO -> playAudio(intent)
                    ACTION_STOP_AUDIO -> stopAudio()
                }
                // Only these user actions count toward the reset window in handleInitClock. Setup,
                // update and audio actions leave lastUserActionAt unchanged.
                when (action) {
                    ACTION_START_TIMER,
                    ACTION_PAUSE_TIMER,
                    ACTION_RESUME_TIMER,
                    ACTION_SKIP_TIMER -> {
                        clockState = clockState.copy(
                            lastUserActionAt = System.currentTimeMillis()
                        )
                    }
                }

                // Saved after every action, so a restart can restore the state through
                // handleInitClock.
                SharedPreferencesHelper.saveClockState(clockState)
                sendChangeActionEventToReactNative(action, prevClockState)
                return START_NOT_STICKY
            }

            // handle init
            handleInitClock(intent)
            // Sent before handleRunningTimer. A restore that finds an expired timer sends its own
            // FINISH event afterwards.
            sendChangeActionEventToReactNative(ACTION_START_SERVICE, prevClockState)
            handleRunningTimer()

            return START_STICKY
        } catch (e: Exception) {
            // Try to recover by starting foreground service anyway
            try {
                startForegroundServiceSafely()
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to start foreground service during error recovery: ${e2.message}")
            }
            
            Log.e(TAG, "Error in onStartCommand: ${e.message}", e)
            return START_NOT_STICKY
        }
    }

    private fun handleInitClock(intent: Intent?) {
        try {
            // init clock state
            val savedClockState = SharedPreferencesHelper.getClockState()
            val savedClock = SharedPreferencesHelper.getClock()

            // Check if enough time has passed since last action
            val isSetupClock = savedClockState?.let { savedState ->
                val timeResetDataMillis = intent?.getLongExtra(INTENT_TIME_RESET_DATA, 0) ?: 0
                
                if (timeResetDataMillis > 0 && savedState.lastUserActionAt > 0) {
                    val timeSinceLastAction = System.currentTimeMillis() - savedState.lastUserActionAt
                    timeSinceLastAction > timeResetDataMillis // Need setup if enough time since last action
                } else {
                    false // Keep the saved state if there is no reset data
                }
            } ?: true // need setup if no saved state
            
            // Determine the clock to use
            clock = when {
                // May be null when the intent carries no clock. The state below then uses the
                // default timer. A clock from the intent is saved, so a later restore pairs the
                // saved state with it.
                isSetupClock || savedClock == null -> getClockFromIntent(intent)?.also { SharedPreferencesHelper.saveClock(it) }
                else -> savedClock
            }

            // Determine the clock state to use
            clockState = when {
                // The state is rebuilt whenever the clock is rebuilt or either saved piece is
                // missing, so a saved state is never paired with a different clock. An empty timer
                // list makes get(0) throw, which lands in the catch below.
                isSetupClock || savedClock == null || savedClockState == null ->
                    ClockState.default(clock?.timers?.get(0) ?: Timer.default())
                else -> savedClockState
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing clock: ${e.message}", e)
            
            // Set up default values
            if (clock == null) {
                clock = Clock.default()
            }
            
            // The state built by init or kept from earlier is only replaced when its timer has no
            // positive duration.
            if (clockState.timer.duration <= 0) {
                clockState = ClockState.default(Timer.default())
            }
            
            // Continue execution with default values
        }
    }

    private fun handleRunningTimer() {
        // Restores a countdown that was running when the service was last stopped or killed.
        if (clockState.isActive == 1 && clockState.timerStatus == TimerStatus.RUNNING) {
            val now = System.currentTimeMillis()

            when {
                clockState.targetTime > now -> {
                    //  if clockState.timer is running and clockState.targetTime still have time
                    startCountdown(clockState.targetTime - now, true)
                }

                // Target already passed, but by no more than IN_ALARM_TIME. A 1-second countdown
                // runs so that onFinish still plays the end sound. startCountdown keeps the saved
                // targetTime because the status is still RUNNING. For example, a target passed 10
                // s ago takes this branch, while one passed 20 s ago falls through to the silent
                // finish below.
                clockState.targetTime + IN_ALARM_TIME >= now -> {
                    // if clockState.timer is running and clockState.targetTime passed less than 15 seconds ago
                    startCountdown(1000, false)
                }
                else -> {
                    // if clockState.timer is running and but clockState.targetTime over 15 second
                    cancelCountDownTimer()
                    // Snapshot taken before finishTimerHandler, so the event carries both the
                    // finished timer and the next one.
                    val prevClockState = clockState.copy()
                    finishTimerHandler()
                    SharedPreferencesHelper.saveClockState(clockState)
                    sendChangeActionEventToReactNative(ACTION_FINISH_COUNTDOWN, prevClockState)
                }
            }
        }
    }

    private fun playAudio(intent: Intent?) {
        try {
            // A missing or empty audio name plays nothing. Type 0 plays a named sound with its
            // options, and any other type streams it.
            intent?.getStringExtra(INTENT_EXTRA_AUDIO_NAME)?.let { audioName ->
                // Validate the audio name
                if (audioName.isEmpty()) {
                    Log.w(TAG, "Empty audio name provided")
                    return
                }
                
                val type = intent.getIntExtra(INTENT_EXTRA_TYPE, 0)
                if(type == 0) {
                    val audioType = intent.getStringExtra(INTENT_EXTRA_AUDIO_TYPE) ?: "alarm"
                    val vibratePhone = intent.getIntExtra(INTENT_EXTRA_VIBRATE_PHONE, 1)
                    val volume = intent.getIntExtra(INTENT_EXTRA_VOLUME, -1)
                    audioPlayer.playAudio(audioName, audioType, vibratePhone, volume, false)
                } else {
                    audioPlayer.playStreamedAudio(audioName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing audio: ${e.message}", e)
            // Continue without crashing
        }
    }
    
    private fun stopAudio()
    {
        try {
            audioPlayer.stopAudio()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping audio: ${e.message}", e)
            // Continue without crashing
        }
    }

    private fun stopForegroundService() {
        // save clock state before stopping the service
        if (clockState.timerStatus == TimerStatus.RUNNING) {
            SharedPreferencesHelper.saveClockState(clockState)
        }

        // DETACH leaves the current notification visible after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    private fun getClockFromIntent(intent : Intent?) : Clock?
    {
        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(INTENT_CLOCK_DATA, Clock::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra(INTENT_CLOCK_DATA)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting clock from intent: ${e.message}", e)
            return null
        }
    }

    private fun setupClock(intent: Intent?){
        try {
            // Get the clock from the intent
            clock = getClockFromIntent(intent)
            
            // Save the clock to shared preferences
            clock?.let { SharedPreferencesHelper.saveClock(it) }
            
            // Create clock state from the first timer
            clockState = ClockState.default(clock?.timers?.get(0) ?: Timer.default())
            
            // Save initial state to shared preferences
            SharedPreferencesHelper.saveClockState(clockState)
            updateNotification(false)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up clock: ${e.message}", e)
            
            // Continue with default values
            if (clock == null) {
                clock = Clock.default()
            }
            
            if (clockState.timer.duration <= 0) {
                clockState = ClockState.default(Timer.default())
            }
            
            Toast.makeText(this, "Failed to set up timer", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateClock(intent: Intent?) {
        try {
            // Get the new clock from the intent
            clock = getClockFromIntent(intent)
            
            // Save the updated clock to shared preferences
            clock?.let { SharedPreferencesHelper.saveClock(it) }

            // the current index may not exist in the new timer list
            val newTimer = clock?.timers?.getOrNull(clockState.timerIndex)
            
            // Update the clock state if the timer exists
            newTimer?.let { timer ->
                when (clockState.timerStatus) {
                    // Only an idle timer takes the new duration. A running or paused countdown
                    // keeps its timeLeft and targetTime, and only its timer fields change.
                    TimerStatus.IDLE -> {
                        clockState = clockState.copy(
                            timeLeft = timer.duration,
                            timer = timer
                        )
                    }
                    TimerStatus.RUNNING -> {
                        // Only update if music has changed
                        if (timer.musicName != clockState.timer.musicName) {
                            try {
                                // Stop any existing music and start the new one
                                audioPlayer.stopBackgroundMusic()
                                if (!timer.musicName.isNullOrEmpty()) {
                                    audioPlayer.playStreamedBgMusic(timer.musicName)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error updating background music: ${e.message}", e)
                                // Continue without background music
                            }
                        }
                        clockState = clockState.copy(timer = timer)
                    }
                    else -> {
                        clockState = clockState.copy(timer = timer)
                    }
                }
            }

            // Save updated state to shared preferences
            SharedPreferencesHelper.saveClockState(clockState)
            updateNotification(false)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating clock: ${e.message}", e)
            Toast.makeText(this, "Failed to update timer settings", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startCountdown(duration: Long, isSetAlarm: Boolean) {
        try {
            val currentTime = System.currentTimeMillis()
            val targetTime = currentTime + duration

            // Only update state if it's not already running
            if (clockState.timerStatus != TimerStatus.RUNNING) {
                clockState = clockState.copy(
                    timerStatus = TimerStatus.RUNNING,
                    startedAt = currentTime,
                    targetTime = targetTime,
                    isActive = 1
                )
            }

            // The alarm fires DELAY_ALARM_TIME after the target and opens MainActivity. The
            // restore path passes false, because the target has already passed there.
            if (isSetAlarm) {
                try {
                    // Set an alarm shortly after the timer ends
                    setAlarmClock(targetTime + DELAY_ALARM_TIME)
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting alarm clock: ${e.message}", e)
                    // Continue without alarm
                }
            }

            try {
                // play background music if set
                Log.i(TAG, "Attempting to play background music: ${clockState.timer.musicName}")
                if (!clockState.timer.musicName.isNullOrEmpty()) {
                    audioPlayer.playStreamedBgMusic(clockState.timer.musicName)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error playing background music: ${e.message}", e)
                // Continue without background music
            }

            // Tick every second until the timer ends; a countdown already ticking is replaced, so
            // only one finishes.
            countDownTimer?.cancel()
            countDownTimer = object : CountDownTimer(duration, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        clockState = clockState.copy(timeLeft = millisUntilFinished)
                        
                        updateNotification(false)
                        // Send tick event to React Native
                        sendTickEventToReactNative()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in countdown tick: ${e.message}", e)
                        // Continue the countdown despite the error
                    }
                }

                override fun onFinish() {
                    try {
                        Log.i(TAG, "CountDownTimer onFinish is called")
                        
                        // Cancel alarm, background music and timer
                        cancelCountDownTimer()

                        // Handle the finish timer logic
                        val prevClockState = clockState.copy()
                        finishTimerHandler()
                        SharedPreferencesHelper.saveClockState(clockState)
                        sendChangeActionEventToReactNative(ACTION_FINISH_COUNTDOWN, prevClockState)
                        
                        // Update notification with alert
                        updateNotification(true)
                        
                        // Play notification sound at the end of the timer
                        try {
                            audioPlayer.stopBackgroundMusic()
                            if (!prevClockState.timer.audioName.isNullOrEmpty()) {
                                val audioType = clock?.audioType ?: "alarm"
                                val vibratePhone = clock?.vibratePhone ?: 1
                                val volume = clock?.audioVolume ?: -1
                                // Non-null is established by the check above on the same immutable
                                // snapshot.
                                audioPlayer.playAudio(prevClockState.timer.audioName!!, audioType, vibratePhone, volume, true)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error playing end of timer audio: ${e.message}", e)
                            // Continue without sound
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in countdown finish: ${e.message}", e)
                        // Even if there's an error, continue
                    }
                }
            }.start()
        } catch (e: Exception) {
            Log.e(TAG, "Error starting countdown: ${e.message}", e)
            
            // Update state to reflect error
            clockState = clockState.copy(timerStatus = TimerStatus.IDLE)
            
            updateNotification(false)
        }
    }

    internal fun cancelCountDownTimer()
    {
        // cancel alarm before canceling the timer
        try {
            cancelAlarmClock()
        } catch (e: Exception) {
            Log.e(TAG, "cancelAlarmClock error: ${e.message}")
            // Continue cleanup despite alarm error
        }
        
        // stop any playing background music before canceling the timer
        try {
            audioPlayer.stopBackgroundMusic()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping background music: ${e.message}")
            // Continue cleanup despite music error
        }

        // Cancel the timer
        try {
            countDownTimer?.cancel()
            countDownTimer = null
        } catch (e: Exception) {
            Log.e(TAG, "Error canceling countdown timer: ${e.message}")
            // Set timer to null anyway to prevent further issues
            countDownTimer = null
        }
    }

    private fun pauseCountdown() {
        cancelCountDownTimer()
        
        // timeLeft keeps the value from the last tick, and resume restarts from that value.
        clockState = clockState.copy(timerStatus = TimerStatus.PAUSED)

        // Update notification
        updateNotification(false)
    }

    private fun resumeCountdown() {
        // Resume works only from PAUSED. Any other status ignores the action.
        if (clockState.timerStatus == TimerStatus.PAUSED) {
            startCountdown(clockState.timeLeft, true)

            // Update notification
            updateNotification(false)
        }
    }

    private fun skipCountdown() {
        // Advances without playing the end sound and without an alert notification.
        cancelCountDownTimer()

        finishTimerHandler()

        updateNotification(false)
    }

    private fun stopCountdown() {
        // Puts the current timer back to IDLE with its full duration, keeping the timer index.
        cancelCountDownTimer()

        clockState = clockState.copy(
            timerStatus = TimerStatus.IDLE,
            timeLeft = clockState.timer.duration,
            startedAt = 0L,
            targetTime = 0L
        )

        updateNotification(false)
    }

    // move to the next timer when the current one finishes
    internal fun finishTimerHandler() {
        // store last & curr index timer
        val lastIndex = (clock?.timers?.size ?: 1) - 1
        val currIndex = clockState.timerIndex
        
        // Calculate next index
        val nextIndex = if (currIndex < lastIndex) currIndex + 1 else 0
        
        // Get next timer
        val nextTimer = clock?.timers?.getOrNull(nextIndex) ?: Timer.default()
        
        // Update clock state
        clockState = clockState.copy(
            timerIndex = nextIndex,
            timerStatus = TimerStatus.IDLE,
            timeLeft = nextTimer.duration,
            timer = nextTimer,
            startedAt = 0L,
            targetTime = 0L
        )
    }

    private fun formatCountdownTime(timeLabel: String?, minutes: Long, seconds: Long): String {
        try {
            if (timeLabel.isNullOrEmpty()) {
                return "Pomodoro Timer"
            }
            // timeLabel is used as the format string with minutes, then seconds, as Long
            // arguments, for example "%d:%02d" giving "2:05". A malformed label throws and yields
            // "Pomodoro Timer".
            return String.format(Locale.getDefault(), timeLabel, minutes, seconds)
        } catch (e: Exception) {
            Log.e(TAG, "Error formatting countdown time: ${e.message}", e)
            return "Pomodoro Timer"
        }
    }

    // Create notification
    // or create other with option param
    private fun createNotification(isAlert: Boolean = false, channelId: String = CHANNEL_ID): Notification {
        try {
            // go to MainActivity when click notification
            val pendingIntent = getMainPendingIntent()

            // notifications
            val notification : TimerNotification =
                when (clockState.timerStatus) {
                    TimerStatus.RUNNING -> clockState.timer.runningNotification
                    TimerStatus.PAUSED ->clockState.timer.pausedNotification
                    else -> clockState.timer.defaultNotification
                }

            // time left
            val seconds = (clockState.timeLeft / 1000) % 60
            val minutes = clockState.timeLeft / 60000

            // support variable in this text
            val subText = notification.subText?.takeIf { it.isNotEmpty() }?.let { formatCountdownTime(it, minutes, seconds) } ?: "Timer"

            val title = notification.contentTitle?.takeIf { it.isNotEmpty() }?.let { formatCountdownTime(it, minutes, seconds) } ?: "Pomodoro Timer"
            val text = notification.contentText?.takeIf { it.isNotEmpty() }?.let { formatCountdownTime(it, minutes, seconds) } ?: run {
                // Fallback text in minutes and zero-padded seconds, for example "2:05".
                val formattedSeconds = String.format("%02d", seconds)
                "$minutes:$formattedSeconds"
            }

            val builder = NotificationCompat.Builder(this, channelId)
                .setContentIntent(pendingIntent)
                .setSubText(subText)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setProgress(clockState.timer.duration.toInt(), (clockState.timer.duration - clockState.timeLeft).toInt(), false)
                .setShowWhen(false) // hide the notification timestamp
                .setSound(null)
                .setColor(Color.parseColor("white"))
                .setOngoing(true) // make notification cannot be swiped out

            // action button only while the timer is not running
            notification.actionLabel?.takeIf { it.isNotEmpty() }?.let {

                // The button starts an IDLE timer or resumes a PAUSED one. A running timer gets no
                // button.
                if ((clockState.timerStatus == TimerStatus.IDLE || clockState.timerStatus == TimerStatus.PAUSED)) {

                    try {
                        // The label may contain HTML markup, which is rendered into the button
                        // text.
                        val titleSpanned = HtmlCompat.fromHtml(it, 0)
                        val intentOfAction = if (clockState.timerStatus == TimerStatus.IDLE) ACTION_START_TIMER else ACTION_RESUME_TIMER
                        val pendingIntentOfAction = createPendingIntentForAction(intentOfAction)
                        val action = NotificationCompat.Action.Builder(0, titleSpanned, pendingIntentOfAction).build()
                        builder.addAction(action)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error adding notification action: ${e.message}", e)
                        // Continue without the action button
                    }
                }

            }

            // Only the finish alert uses the full-screen intent and the alarm category. Every
            // other update is silent and alerts at most once, so the per-second tick updates do
            // not re-alert.
            if (isAlert) {
                builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .setFullScreenIntent(pendingIntent, true)
                    .setOnlyAlertOnce(false)
                    .setSilent(false)
                    .setLights(Color.parseColor("#ffe5b5"), 1000, 1000)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
            } else {
                builder.setOnlyAlertOnce(true)
                    .setSilent(true)
                    .setLights(0, 0, 0)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            }

            return builder.build()
        } catch (e: Exception) {
            Log.e(TAG, "Error creating notification: ${e.message}", e)
            
            // Return a minimal notification that won't crash
            return createSimpleNotification()
        }
    }

    internal fun updateNotification(isAlert: Boolean = false) {
        val notification = createNotification(isAlert)
        // Uses the same ID as startForeground, so this replaces the foreground notification rather
        // than adding another.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH Importance channel flag : This will be Heads up notification - 4
            // need to use IMPORTANCE_HIGH to show big notification
            val channel = NotificationChannel(CHANNEL_ID, "Countdown Clock Channel", NotificationManager.IMPORTANCE_HIGH).apply {
                    // Configure the notification channel.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC // show notification content at lockscreen
                    enableLights(true) // light effect
                    lightColor = Color.parseColor("white") // color for light effect
                    // The channel makes no sound, because end-of-timer sounds are played through
                    // audioPlayer.
                    setSound(null, null) // Disable sound since we're using the audio player
                    setBypassDnd(true)
                    // Allow bubbles on Android 10+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setAllowBubbles(true)
                    }
                }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    // create PendingIntent that sends the action to this service
    private fun createPendingIntentForAction(actionOfIntent: String) : PendingIntent {
        val intent = Intent(this, CountdownClockService::class.java).apply {
            action = actionOfIntent
        }

        // Request code 0 is shared with every action. The START and RESUME intents still stay
        // distinct because their actions differ.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    internal fun sendTickEventToReactNative() {
        try {
            val params = Arguments.createMap()

            // Add clock state to params
            params.putMap("clockState", JSONUtils.convertClockStateToWritableMap(clockState))

            sendEvent(EVENT_COUNTDOWN_TICK, params)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending tick event: ${e.message}", e)
            // Continue execution even if sending event fails
        }
    }
    internal fun sendChangeActionEventToReactNative(action: String, preClockState: ClockState) {
        try {
            // Send the current and previous clock state with the action that changed it
            val params = Arguments.createMap()
            
            // Add clock state to params
            params.putMap("clockState", JSONUtils.convertClockStateToWritableMap(clockState))
            params.putMap("prevClockState", JSONUtils.convertClockStateToWritableMap(preClockState))
            params.putString("action", action)
            
            sendEvent(EVENT_CHANGE_ACTION, params)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending change action event: ${e.message}", e)
            // Continue execution even if sending event fails
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        try {
            val reactContext = CountdownClockModule.reactContext
            // Events are dropped while React is not running. The saved state is what the app reads
            // instead.
            if (reactContext != null && reactContext.hasActiveReactInstance()) {
                val jsModule = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                if (jsModule != null) {
                    jsModule.emit(eventName, params)
                } else {
                    Log.w(TAG, "DeviceEventEmitter not available for event: $eventName")
                }
            } else {
                Log.w(TAG, "React context not available for event: $eventName")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending event $eventName: ${e.message}", e)
            // Continue execution even if sending event fails
        }
    }

    // go to MainActivity when click notification
    private fun getMainPendingIntent() : PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // setAlarmClock and cancelAlarmClock both build this same intent, so the cancel matches
        // the alarm that was set.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun setAlarmClock(triggerTime: Long) {
        val pendingIntent = getMainPendingIntent()
        val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, pendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without exact-alarm permission on Android 12+, no alarm is set and no error is
            // raised.
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
            }
        } else {
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        }
    }

    private fun cancelAlarmClock() {
        val pendingIntent = getMainPendingIntent()
        alarmManager.cancel(pendingIntent)
    }
    
    /**
     * Safely starts the foreground service with proper error handling
     * Handles Android version differences and permission issues
     */
    private fun startForegroundServiceSafely() {
        try {
            Log.i(TAG, "Starting foreground service")
            val notification = createNotification()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.i(TAG, "Starting foreground service with FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK")
                // Android 10+ takes a foreground type, and the platform requires it to match the
                // type declared for this service.
                startForeground(
                    NOTIFICATION_ID, 
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
            } else {
                Log.i(TAG, "Starting foreground service without type")
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground service: ${e.message}", e)
            
            // On Android 13+, the app may not have permission to show notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.w(TAG, "On Android 13+, make sure POST_NOTIFICATIONS permission is granted")
            }
            
            // Try starting with a simpler notification as a fallback
            try {
                // This fallback has no progress, actions or formatting, so it has fewer ways to
                // fail than the full notification.
                val simpleNotification = createSimpleNotification()
                startForeground(NOTIFICATION_ID, simpleNotification)
                Log.i(TAG, "Started foreground service with simple notification")
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to start foreground service with simple notification: ${e2.message}")
            }
        }
    }
    
    /**
     * Creates a simple notification
     * Used as a fallback when the regular notification creation fails
     */
    private fun createSimpleNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Pomodoro Timer")
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
}
