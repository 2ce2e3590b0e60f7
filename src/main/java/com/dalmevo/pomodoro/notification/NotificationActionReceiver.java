/*
 * Handles the buttons on a timer notification. A focus or relax action reads the saved timer
 * details JSON from storage and ignores the action while the current period has not yet ended.
 * Otherwise it works out the next period from the pomo settings, schedules its notification,
 * clears the shown ones and saves the updated details. The history entry stored for the period
 * just ended goes to the database only at this point, and the new period's entry replaces it in
 * the details. A cancel action only clears the shown notifications.
 */
package com.dalmevo.pomodoro.notification;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationActionReceiver.class.getSimpleName();
    /**
     * Intent extra key under which the tapped notification's bundle arrives.
     */
    static final String NOTIFICATION = "notification";

    private static final String typeFocus = "focus";
    private static final String typeRelax = "relax";
    private static final String statusFocusing = "focusing";
    private static final String statusRelaxing = "relaxing";

    private static final String longBreakBody = "Good job! Let's treat yourself a LONG RELAX! \uD83D\uDE09";
    private static final String shortBreakBody = "Just relax, back to work after a cup of TEA! ☕";
    private static final String focusAfterLongBreakBody = "Keep the spirit going!!! Let's start new a pomo! \uD83E\uDD13";
    private static final String focusAfterShortBreakBody = "You're invincible today! \uD83D\uDC51";
    private static final String longBreakTitle = "LONG BREAK";
    private static final String shortBreakTitle = "SHORT BREAK";
    private static final String focusAfterShortBreakTitle = "TIME TO REFOCUS";
    private static final String focusAfterLongBreakTitle = "KEEP IT GOING";
    private static final String nextBreakMessage = "    \n\nYour next break is ";
    private static final String nextPomoMessage = "    \n\nYour next pomo is ";

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionId = intent.getAction();
        Log.e(TAG, "NotificationActionReceiver actionId: " + actionId);

        if (actionId != null) {
            Application applicationContext = (Application) context.getApplicationContext();
            NotificationHelper notificationHelper = new NotificationHelper(applicationContext);

            if (NotificationHelper.RELAX_ACTION_ID.equals(actionId) || NotificationHelper.FOCUS_ACTION_ID.equals(actionId)) {
                try {
                    boolean isFocus = NotificationHelper.FOCUS_ACTION_ID.equals(actionId);
                    String storageInfo = notificationHelper.getDetailsFromStorage();
                    JSONObject detailsData = new JSONObject(storageInfo);

                    // fireDate is read as a double and truncated to epoch milliseconds; a missing
                    // key counts as 0, meaning no timer was set.
                    long prevFireDate = detailsData.has("fireDate") ? (long) detailsData.getDouble("fireDate") : 0;
                    long currentTime = System.currentTimeMillis();
                    // only act once the previous timer has fired (or none was set)
                    if (prevFireDate != 0 && prevFireDate > currentTime) {
                        return;
                    }

                    int nextIndex, savedIndex;
                    String pomoInfoJSON = detailsData.getString("pomo");
                    JSONObject pomoJSON = new JSONObject(pomoInfoJSON);

                    savedIndex = detailsData.getInt("currentIndex");
                    int numOfSet = pomoJSON.getInt("numOfSet");
                    // currentIndex counts sets from 1, and reaching numOfSet marks the last set;
                    // for example, with 4 sets and index 4, this is the last set.
                    boolean isLastSet = savedIndex == numOfSet;

                    double focusTimeMin = pomoJSON.getDouble("focusTime");
                    // Used only for a relax action: it is the length of the break starting now,
                    // long after the last set and short otherwise.
                    double durationMin = pomoJSON.getDouble(isLastSet ? "longBreakTime" : "shortBreakTime");

                    // Converts minutes to milliseconds; for example, a 25 minute focus gives
                    // 1,500,000 ms, and the new fireDate lies that far from now.
                    double periodMs = isFocus ? 60000.0 * focusTimeMin : 60000.0 * durationMin;
                    long nextFireDate = (long) periodMs + currentTime;
                    detailsData.put("status", isFocus ? statusFocusing : statusRelaxing);
                    detailsData.put("startedAt", currentTime);
                    detailsData.put("fireDate", nextFireDate);

                    // Read before the put below overwrites it, so the previous period's entry can
                    // still be inserted into history.
                    String detailHistoryJSONString = detailsData.has("history") ? detailsData.getString("history") : null;

                    JSONObject insertHistoryJSON = new JSONObject();
                    insertHistoryJSON.put("startedAt", currentTime);
                    insertHistoryJSON.put("finishedAt", nextFireDate);
                    insertHistoryJSON.put("type", isFocus ? typeFocus : typeRelax);
                    insertHistoryJSON.put("name", pomoJSON.get("name"));
                    insertHistoryJSON.put("color", pomoJSON.get("color"));

                    detailsData.put("history", insertHistoryJSON);

                    // The next notification is built from the tapped notification's bundle and
                    // then given a new fire date, category, title and message.
                    Bundle prevNotificationBundle = intent.getBundleExtra(NOTIFICATION);
                    NotificationModel nextNotification = new NotificationModel(prevNotificationBundle);
                    nextNotification.setFireDate(nextFireDate);

                    // Wraps to 1 after the last set; for example, with 4 sets, index 3 gives 4 (so
                    // a long break follows) and index 4 gives 1.
                    nextIndex = isLastSet ? 1 : savedIndex + 1;
                    boolean isLongBreak = numOfSet == nextIndex;

                    // A focus names the break that follows it, a relax the next focus. Truncates
                    // to whole minutes for the message, e.g. 4.5 shows as 4; exactly 1 gets
                    // " min", anything else " mins".
                    long nextPeriodMin = (long) (isFocus ? pomoJSON.getDouble(isLongBreak ? "longBreakTime" : "shortBreakTime") : focusTimeMin);
                    boolean isMinute = nextPeriodMin == 1;
                    String unit = " min";
                    if (!isMinute) {
                        unit = unit + "s";
                    }
                    if (isFocus) {
                        // Only a focus action advances the set index; a relax action leaves it
                        // unchanged.
                        detailsData.put("currentIndex", nextIndex);

                        nextNotification.setCategoryId(NotificationModel.finishFocusId);
                        String sharedMessage = (isLongBreak ? longBreakBody : shortBreakBody);
                        nextNotification.setTitle(isLongBreak ? longBreakTitle : shortBreakTitle);
                        nextNotification.setMessage(sharedMessage + nextBreakMessage + nextPeriodMin + unit);
                    } else {
                        // Category, text and title all depend on isLastSet, the same test that
                        // picked the break length above.
                        nextNotification.setCategoryId(isLastSet ? NotificationModel.finishLongBreakId : NotificationModel.finishShortBreakId);
                        String sharedMessage = (isLastSet ? focusAfterLongBreakBody : focusAfterShortBreakBody);
                        nextNotification.setTitle(isLastSet ? focusAfterLongBreakTitle : focusAfterShortBreakTitle);
                        nextNotification.setMessage(sharedMessage + nextPomoMessage + nextPeriodMin + unit);
                    }

                    // The next notification is scheduled before the shown ones are cleared and the
                    // details saved. The history insert runs after the new details are stored.
                    Bundle nextNotificationBundle = nextNotification.toBundle();
                    notificationHelper.sendNotificationScheduled(nextNotificationBundle);
                    notificationHelper.removeAllFiredNotifications();
                    notificationHelper.setDetailsToStorage(detailsData.toString());

                    if (detailHistoryJSONString != null) {
                        notificationHelper.insertHistoryFromJSONString(detailHistoryJSONString);
                    }
                    // While the app is in the foreground, the React side receives
                    // "onNotificationAction" carrying the action id.
                    if (notificationHelper.isApplicationInForeground()) {
                        NotificationModule.getReactAppContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onNotificationAction", actionId);
                    }
                } catch (JSONException e) {
                    // A missing key or malformed JSON in the stored details or pomo settings stops
                    // the handling before anything is scheduled or saved.
                    Log.e(TAG, "NotificationActionReceiver error: " + e);
                }
            } else if (NotificationHelper.CANCEL_ACTION_ID.equals(actionId)) {
                // Cancel does not touch the stored details.
                notificationHelper.removeAllFiredNotifications();
            }
        }
    }
}
