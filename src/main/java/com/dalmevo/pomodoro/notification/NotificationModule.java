/*
 * Exposes notification scheduling, ringtone and sound playback, key-value storage and history
 * loading to React Native JavaScript. Each bridge method converts its arguments and delegates to
 * the one NotificationHelper created for this module instance. The result becomes a promise
 * resolution or, in the methods that catch exceptions, a rejection with an error code. Methods
 * without a Promise parameter give JavaScript no result or error. The latest React context is also
 * kept in a static field so that other classes in the package can reach it without a module
 * reference.
 */
package com.dalmevo.pomodoro.notification;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModule extends ReactContextBaseJavaModule {

    private static final String E_SCHEDULE_ALARM_FAILED = "E_SCHEDULE_ALARM_FAILED";
    private static final String E_UPDATE_ALARM_FAILED = "E_UPDATE_ALARM_FAILED";
    /**
     * This field is static and every constructor call overwrites it. getReactAppContext therefore
     * returns the context of the most recently created module, or null before any module exists.
     */
    private static ReactApplicationContext mReactContext;
    private static final String TAG = NotificationModule.class.getName();
    private final NotificationHelper notificationHelper;

    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = reactContext;
        this.notificationHelper = new NotificationHelper((Application) reactContext.getApplicationContext());
    }

    static ReactApplicationContext getReactAppContext() {
        return mReactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks every call
        // from the JS side.
        return "NotificationModule";
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void addNotificationRequest(ReadableMap details, Promise promise) {
        try {
            Bundle bundle = Arguments.toBundle(details);
            Log.e(TAG, "addNotificationRequest"+bundle);
            // Any notificationId sent from JavaScript is replaced. The cast keeps only the low 32
            // bits of the millisecond clock, so the id can be negative and repeats every 2^32 ms,
            // about 49.7 days. Two requests in the same millisecond get the same id.
            bundle.putInt(NotificationModel.K_NOTIFICATION_ID, (int) System.currentTimeMillis());

            notificationHelper.sendNotificationScheduled(bundle);
            promise.resolve(null);
        } catch (Exception e) {
            String mess = "Oops! Something went wrong\nPlease try starting again or restart the app...";
            // On failure the user is shown this message, and JavaScript also receives the
            // rejection.
            notificationHelper.showTextError(mess);

            Log.e(TAG, "addNotificationRequest error:" + e);
            promise.reject(E_SCHEDULE_ALARM_FAILED, e);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void updateNotificationSetting(ReadableMap details, Promise promise) {
        Bundle bundle = Arguments.toBundle(details);
        try {
            notificationHelper.updateNotificationSetting(bundle);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(E_UPDATE_ALARM_FAILED, e);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void cancelAllScheduleNotifications(Promise promise) {
        // Nothing here is wrapped in try, so an exception from the helper leaves the method
        // instead of rejecting the promise.
        notificationHelper.cancelAllScheduleNotifications();
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void removeAllFiredNotifications() {
        // There is no promise, so JavaScript gets no confirmation or error.
        notificationHelper.removeAllFiredNotifications();
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void findRingtoneIndex(String ringtoneTitle, Promise promise){
        int index = notificationHelper.findRingtoneIndex(ringtoneTitle);
        WritableMap map = Arguments.createMap();
        // The index is wrapped in a map, so JavaScript receives an object with an index field
        // rather than a bare number.
        map.putInt("index", index);
        promise.resolve(map);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void playRingtone(String ringtoneTitle){
        notificationHelper.playRingtone(ringtoneTitle);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getRingtones(Promise promise) throws JSONException {
        ArrayList<String> values = notificationHelper.getRingtones();

        WritableArray array = Arguments.createArray();
        // The array keeps the order of the helper's list.
        for (String value : values) {
            array.pushString(value);
        }

        promise.resolve(array);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void removeHistoriesInStorage() {
        notificationHelper.deleteAllHistories();
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void loadHistoriesFromStorage(Promise promise) throws JSONException {
        ArrayList<HistoryModel> values = notificationHelper.getHistories();

        WritableArray array = Arguments.createArray();
        Gson gson = new Gson();
        for (HistoryModel value : values) {
            // Convert HistoryModel to a JSON object
            JSONObject dataJson = new JSONObject(gson.toJson(value));
            // The id field is dropped so JavaScript receives only the remaining fields. remove has
            // no effect if the key is absent.
            dataJson.remove("id");
            WritableMap map = notificationHelper.convertJsonToMap(dataJson);
            // insert object to array
            array.pushMap(map);
        }
        promise.resolve(array);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getStorage(String key, Promise promise) {
        String value = notificationHelper.getStorage(key);
        // Whatever the helper returns, including null, is passed to JavaScript unchanged.
        promise.resolve(value);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void setStorage(String key, String value, Promise promise) {
        try {
            notificationHelper.setStorage(key, value);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(E_SCHEDULE_ALARM_FAILED, e);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void setDetailsToStorage(String value, Promise promise) {
        // The promise resolves after the helper call returns. An exception from the helper leaves
        // the method instead of rejecting.
        notificationHelper.setDetailsToStorage(value);
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getDetailsFromStorage(Promise promise) {
        String value = notificationHelper.getDetailsFromStorage();
        promise.resolve(value);
    }

    ///////////////////////
    /////// Sounds
    ///////////////////////
    @SuppressWarnings("unused")
    @ReactMethod
    public void playSoundNotification(String name, int volume, String soundType, Promise promise) {
        try {
            // volume is passed through without a range check. Any exception rejects with the plain
            // code "error" rather than one of the E_ constants.
            notificationHelper.playSound(name, volume, soundType);

            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("error", e);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void showToastAndroid(String mess){
        // Passes the text to the same helper call used for the scheduling error message.
        notificationHelper.showTextError(mess);
    }
}
