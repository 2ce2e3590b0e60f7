/*
 * Reacts to the boot-completed broadcast by restoring the alarms stored in Database. For each
 * stored row, a NotificationHelper either posts the row at once, when its fire time has already
 * passed, or re-arms it through sendNotificationScheduledCore. Any other action only writes the
 * log line.
 */
package com.dalmevo.pomodoro.notification;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class NotificationBootReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // This is logged for every broadcast received, before the action is checked.
        Log.i(TAG, "Rescheduling after boot!");

        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Database database = new Database(context);

            ArrayList<NotificationModel> notificationModels = database.getNotifications();

            try {
                // NotificationHelper's constructor takes an Application, so the application
                // context is cast.
                Application application = (Application) context.getApplicationContext();
                final NotificationHelper notificationHelper = new NotificationHelper(application);

                for (NotificationModel notificationModel : notificationModels) {
                    Bundle bundle = notificationModel.toBundle();

                    // fireDate holds epoch milliseconds as a double. For example, a row due at
                    // 1000 is posted at once when the current time is 2000.
                    if ((long) notificationModel.getFireDate() < System.currentTimeMillis()) {
                        Log.i(TAG, "Showing notification for " + notificationModel.getNotificationId());
                        notificationHelper.sendToNotificationCentre(bundle);
                    } else {
                        Log.i(TAG, "Scheduling notification for " + notificationModel.getNotificationId());
                        notificationHelper.sendNotificationScheduledCore(bundle);
                        // Keeps the receiver enabled while future rows remain, so a later reboot
                        // restores them again.
                        notificationHelper.enableBootReceiver();
                    }
                }
            }
            catch (Exception e) {
                // One exception ends the loop, so the remaining rows are left unhandled until the
                // next boot.
                Log.e(TAG, "NotificationBootReceiver error: " + e);
            }
        }
    }
}
