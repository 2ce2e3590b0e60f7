package com.dalmevo.pomodoro;

import com.facebook.react.ReactActivity;

/**
 * The React Native activity the app shows its screens in; notification taps and the alarm clock open it.
 */
public class MainActivity extends ReactActivity {
}
