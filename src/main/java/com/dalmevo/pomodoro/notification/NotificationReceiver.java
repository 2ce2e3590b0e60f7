/*
 * Handles incoming broadcasts. When the intent's type extra matches the helper's Pomodoro intent
 * type, it hands the intent's extras to NotificationHelper.sendToNotificationCentre; every other
 * broadcast is ignored.
 */
package com.dalmevo.pomodoro.notification;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationReceiver.class.getSimpleName();
    /**
     * Same string as NotificationModel.K_NOTIFICATION_ID, so the id placed in the Bundle is read
     * back here.
     */
    static final String NOTIFICATION_ID = "notificationId";
    static final String INTENT_TYPE = "intentType";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentType = intent.getStringExtra(INTENT_TYPE);
        Application application = (Application) context.getApplicationContext();
        // A new helper is built for each broadcast from the application context; this method uses
        // no NotificationModule state.
        NotificationHelper notificationHelper = new NotificationHelper(application);

        // equals is called on the constant, so an intent without the extra (null) does not throw
        // and is ignored.
        if (NotificationHelper.POMODORO_NOTIFICATION_INTENT_TYPE.equals(intentType)) {
                Bundle bundle = intent.getExtras();
                // Used only for the log line; defaults to 0 when the extra is absent.
                int id = intent.getIntExtra(NOTIFICATION_ID, 0);
                Log.i(TAG, "NotificationReceiver: Prepare To Publish: " + id);
                try {
                    notificationHelper.sendToNotificationCentre(bundle);
                } catch (Exception e) {
                    // Exceptions are printed and not rethrown, so onReceive returns normally.
                    e.printStackTrace();
                }
        }
    }
}
