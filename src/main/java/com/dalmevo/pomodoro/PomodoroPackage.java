/*
 * Builds the module list React Native takes from this package, with every module bound to the same
 * React context. Each call makes a new list and new modules.
 */
package com.dalmevo.pomodoro;

import com.dalmevo.pomodoro.clock.CountdownClockModule;
import com.dalmevo.pomodoro.notification.NotificationModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the app's native modules to React Native.
 */
public class PomodoroPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // The clock module comes first and the notification module second; AppTestSupport reads
        // them by these positions.
        modules.add(new CountdownClockModule(reactContext));
        modules.add(new NotificationModule(reactContext));
        return modules;
    }
}
