/*
 * Runs the full life of an alarm notification. sendNotificationScheduled stores a row in Database
 * and arms an exact RTC_WAKEUP alarm aimed at NotificationReceiver. sendToNotificationCentre later
 * posts the alarm with action buttons that broadcast to NotificationActionReceiver, then plays
 * sound, vibrates and wakes the screen through AudioInterface. The boot receiver component is
 * enabled when a row is stored and disabled once no rows remain. Other methods cover alarm
 * ringtones, history and key-value storage, a foreground check and JSON-to-WritableMap conversion,
 * with each call opening a fresh Database through _getDatabase.
 */
package com.dalmevo.pomodoro.notification;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.dalmevo.pomodoro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

    public static final String POMODORO_ALARM_CHANNEL_ID = "pomodoro_alarm_channel";
    /**
     * Group key. Because setGroupSummary(true) is also set, each posted notification is its own
     * group summary.
     */
    static final String THREAD_ID = "thread-pomo";
    /**
     * Put under "intentType" on alarm intents. It is a plain extra, so it plays no part in
     * matching a PendingIntent.
     */
    public static final String POMODORO_NOTIFICATION_INTENT_TYPE = "com.dalmevo.pomo.POMODORO_NOTIFICATION_INTENT_TYPE";
    /**
     * Action strings for intents to NotificationActionReceiver. Only the relax, focus and cancel
     * buttons in sendToNotificationCentre set them.
     */
    public static final String FOCUS_ACTION_ID = "id-action-focus";
    public static final String RELAX_ACTION_ID = "id-action-relax";
    public static final String CANCEL_ACTION_ID = "id-action-cancel";
    /**
     * Hex string read by Color.parseColor.
     */
    static final String CYAN_COLOR = "#0fb9b1";
    private static final String TAG = NotificationHelper.class.getSimpleName();
    private final Context mContext;
    private final AudioInterface audioInterface;
    public static final String DETAILS_DATA_KEY = "detailsData";

    /**
     * Creates the channel here so it exists before any notify on API 26 and later.
     */
    NotificationHelper(Application context) {
        mContext = context;
        audioInterface = AudioInterface.getInstance(context);
        _createSingletonChannel(POMODORO_ALARM_CHANNEL_ID);
    }


    /**
     * Resolves the launcher activity from the package's launch intent. It returns null only when
     * Class.forName fails.
     */
    private Class _getMainActivityClass() {
        String packageName = mContext.getPackageName();
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();
        Log.d(TAG, "main activity classname: " + className);
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private AlarmManager _getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private Database _getDatabase() {
        return new Database(mContext);
    }

    private NotificationManager _getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The request code is the notification id, so each id gets its own alarm slot. With
     * FLAG_UPDATE_CURRENT, rescheduling the same id swaps in the new extras instead of adding a
     * second alarm. A missing "notificationId" reads as 0, and the method returns null when any
     * exception occurs.
     */
    private PendingIntent _toScheduleNotificationIntent(Bundle bundle) {
        try {
            int notificationID = bundle.getInt("notificationId");
            Intent notificationIntent = new Intent(mContext, NotificationReceiver.class);

            notificationIntent.putExtra("notificationId", notificationID);
            notificationIntent.putExtra("intentType", POMODORO_NOTIFICATION_INTENT_TYPE);
            // Copies the whole payload for the receiver. It runs after the explicit puts, so
            // bundle values for the same keys win.
            notificationIntent.putExtras(bundle);

            // FLAG_IMMUTABLE exists only from API 23, hence the version check.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getBroadcast(mContext, notificationID, notificationIntent, flags);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse Notification ID", e);
            return null;
        }
    }

    /**
     * Checks the bundle, stores it, then arms the alarm. Without an activity class, a message, a
     * nonzero id or a nonzero fireDate, it returns before anything is stored or scheduled.
     */
    void sendNotificationScheduled(Bundle bundle) {
        Class intentClass = _getMainActivityClass();

        if (intentClass == null) {
            Log.e(TAG, "No activity class found for the notification");
            return;
        }

        String message = bundle.getString("message");
        if (message == null) {
            Log.d(TAG, "Ignore this message if you sent data-only notification. Cannot send to notification centre because there is no 'message' field in: " + bundle);
            return;
        }

        int notificationID = bundle.getInt("notificationId", 0);
        if (notificationID == 0) {
            Log.e(TAG, "No notification ID specified for the notification");
            return;
        }

        double fireDate = bundle.getDouble("fireDate");
        if (fireDate == 0) {
            Log.e(TAG, "No date specified for the scheduled notification");
            return;
        }

        NotificationModel notificationModel = new NotificationModel(bundle);
        long result = _getDatabase().insertNotification(notificationModel);
        // An insert result of 0 counts as failure. The boot receiver is enabled only after a
        // successful store.
        if (result == 0) {
            Log.e(TAG, "Failed to save " + notificationID);
        } else {
            Log.e(TAG, "Stored notification with notificationId " + notificationID);
            enableBootReceiver();
        }
        // The alarm is armed whether or not the row was saved.
        sendNotificationScheduledCore(bundle);
    }

    /**
     * Does no checks and no storing, so the boot receiver uses it to re-arm rows that already
     * exist. Casting fireDate to long drops the fraction, so 1700.9 becomes 1700 ms.
     */
    void sendNotificationScheduledCore(Bundle bundle) {
        long fireDate = (long)bundle.getDouble("fireDate");
        PendingIntent pendingIntent = _toScheduleNotificationIntent(bundle);
        if (pendingIntent == null)
            return;

        Log.d(TAG, String.format("Setting a notification with id %d at time %s", bundle.getInt("notificationId"), fireDate));
        // On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire during Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _getAlarmManager().setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireDate, pendingIntent);
        } else {
            _getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, fireDate, pendingIntent);
        }
    }

    /**
     * The model is built before the try block so the finally block can use it. Sound, vibration
     * and screen wake therefore run even when a check returns early or posting throws.
     */
    public void sendToNotificationCentre(final Bundle bundle) {
        NotificationModel notificationModel = new NotificationModel(bundle);
        try {
            Class intentClass = _getMainActivityClass();

            if (intentClass == null) {
                Log.e(TAG, "No activity class found for the notification");
                return;
            }

            String message = bundle.getString("message");
            if (message == null) {
                Log.d(TAG, "Ignore this message if you sent data-only notification. Cannot send to notification centre because there is no 'message' field in: " + bundle);
                return;
            }

            int notificationID = bundle.getInt("notificationId", 0);
            if (notificationID == 0) {
                Log.e(TAG, "No notification ID specified for the notification");
                return;
            }

            // Creates the channel only if it is missing. Otherwise this does nothing.
            _createSingletonChannel(POMODORO_ALARM_CHANNEL_ID);
            // PRIORITY_MAX and CATEGORY_ALARM control how the alert is shown before API 26. From
            // API 26 the channel's IMPORTANCE_HIGH controls it.
            NotificationCompat.Builder notification = new NotificationCompat
                    .Builder(mContext,
                    POMODORO_ALARM_CHANNEL_ID
            )
                    .setContentTitle(notificationModel.getTitle())
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setColor(Color.parseColor(CYAN_COLOR))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setGroup(THREAD_ID)
                    .setGroupSummary(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification.setChannelId(POMODORO_ALARM_CHANNEL_ID);
            }
            else {
                // Before API 26, the notification itself is kept silent because audio comes from
                // audioInterface in the finally block.
                notification.setSound(null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notification.setShowWhen(true);
            }

            Intent mainActivityIntent = new Intent(mContext, intentClass);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // All three PendingIntents reuse notificationID as the request code. The activity
            // intent does not collide with the broadcasts because it is a different kind. The
            // cancel and action broadcasts have the same component and code but different actions,
            // so they stay separate.
            PendingIntent mainActivityPendingIntent  = PendingIntent.getActivity(mContext, notificationID, mainActivityIntent, flags);
            // One PendingIntent serves both the full-screen launch and the tap on the
            // notification.
            notification.setFullScreenIntent(mainActivityPendingIntent, true);
            notification.setContentIntent(mainActivityPendingIntent);

            String categoryId = notificationModel.getCategoryId();
            // Buttons are added only when the row has a category. Without one, the notification
            // has no actions.
            if (categoryId != null) {
                Intent cancelIntent = new Intent(mContext, NotificationActionReceiver.class);

                cancelIntent.setAction(CANCEL_ACTION_ID);
                cancelIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(mContext, notificationID, cancelIntent, flags);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notification.addAction(new NotificationCompat.Action.Builder(0, "Not now", cancelPendingIntent).build());
                } else {
                    notification.addAction(0, "Not now", cancelPendingIntent);
                }

                // finishFocusId gives the relax action, titled "Take a break". finishLongBreakId
                // gives the focus action, titled "Start new pomo". Any other non-null category
                // gives the focus action, titled "Refocus".
                boolean finishedFocus  = NotificationModel.finishFocusId.equals(categoryId);
                Intent actionIntent = new Intent(mContext, NotificationActionReceiver.class);
                String title = "Refocus 😎";
                if (finishedFocus) {
                    actionIntent.setAction(RELAX_ACTION_ID);
                    title = "Take a break 😜";
                } else {
                    actionIntent.setAction(FOCUS_ACTION_ID);

                    if (NotificationModel.finishLongBreakId.equals(categoryId)) {
                        title = "Start new pomo 💪";
                    }
                }

                actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Attaches the full payload so NotificationActionReceiver can read the finished
                // session's data.
                actionIntent.putExtra("notification", bundle);

                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(mContext, notificationID, actionIntent, flags);
                // Color.parseColor returns a signed ARGB int, so the font attribute gets a decimal
                // number, -15746639 for CYAN_COLOR.
                Spanned titleSpan = HtmlCompat.fromHtml("<font color=\"" + Color.parseColor(CYAN_COLOR) + "\">" + title + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notification.addAction(new NotificationCompat.Action.Builder(0, titleSpan, actionPendingIntent).build());
                } else {
                    notification.addAction(0, titleSpan, actionPendingIntent);
                }
            }

            NotificationManager notificationManager = _getNotificationManager();
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(notificationID, notification.build());

            Log.i(TAG, "sent notification");
            // Once posted, the stored row is removed, and the boot receiver is switched off when no
            // other row waits, so a later reboot does not show it again.
            _getDatabase().deleteNotification(notificationID);
            if (getNotifications().isEmpty()) {
                disableBootReceiver();
            }
        } catch (Exception e) {
            // The failure is only logged, and the finally block still plays sound and vibrates.
            Log.e(TAG, "failed to send notification", e);
        } finally {
            boolean isPlaySound = notificationModel.isPlaySound();
            // The cast drops the fraction, so a volume of 0.5 becomes 0 and no sound plays.
            int soundVolume = (int)notificationModel.getSoundVolume();
            if (isPlaySound && soundVolume > 0) {
                String soundName = notificationModel.getSoundName();
                String soundType = notificationModel.getSoundType();
                audioInterface.playAlarmSound(soundName, soundVolume, soundType);
            }

            long vibration = (long)notificationModel.getVibration();
            if (vibration > 0) {
                audioInterface.vibrate(vibration);
            }

            // Runs on every call, even when nothing was posted.
            audioInterface.wakeUpScreen();
        }
    }

    /**
     * Builds the display name from the id, turning "pomodoro_alarm_channel" into "Pomodoro alarm
     * channel". A channel is created only when none exists with that id, so changes to these
     * settings do not reach a channel that is already on the device.
     */
    private void _createSingletonChannel(String id) {
        // The user-visible name of the channel.
        CharSequence userVisibleName = id.substring(0,1).toUpperCase() + id.substring(1);
        userVisibleName = userVisibleName.toString().replace("_", " ");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager notificationManager = _getNotificationManager();
        NotificationChannel mChannel = notificationManager.getNotificationChannel(id);
        if (mChannel == null) {
            mChannel = new NotificationChannel(id, userVisibleName, NotificationManager.IMPORTANCE_HIGH);

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.parseColor("white"));
            mChannel.setBypassDnd(true);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mChannel.setShowBadge(true);
            // The channel is silent and does not vibrate, because audio and vibration come from
            // audioInterface.
            mChannel.setSound(null, null);

            notificationManager.createNotificationChannel(mChannel);
        }
    }
    /**
     * Changes only the last row returned by getNotifications, so which row depends on Database's
     * ordering. It does nothing when there are no rows. Numbers arrive as doubles and are cast to
     * int, and missing keys become null, 0 or false.
     */
    void updateNotificationSetting(Bundle bundle) {
        ArrayList<NotificationModel> listNotifications = getNotifications();
        int size = listNotifications.size();
        if ( size > 0 ) {
            NotificationModel notificationModel = listNotifications.get( size - 1);
            notificationModel.setSoundName(bundle.getString("soundName"));
            notificationModel.setVibration((int)bundle.getDouble("vibration"));
            notificationModel.setSoundType(bundle.getString("soundType"));
            notificationModel.setSoundVolume((int)bundle.getDouble("soundVolume"));
            notificationModel.setPlaySound(bundle.getBoolean("playSound"));
            _getDatabase().updateNotification(notificationModel);
        }
    }


    void showTextError(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Clears notifications that have already been posted. It leaves armed alarms and stored rows
     * as they are.
     */
    void removeAllFiredNotifications() {
        _getNotificationManager().cancelAll();
    }

    /**
     * Cancels each stored row's alarm, posted notification and row. It does not disable the boot
     * receiver.
     */
    void cancelAllScheduleNotifications() {
        ArrayList<NotificationModel> listNotifications = getNotifications();
        for (NotificationModel model : listNotifications) {
            cancelScheduleNotification(model);
        }
    }

    /**
     * Rebuilds a PendingIntent with the same receiver class and request code as
     * _toScheduleNotificationIntent, which is enough for AlarmManager.cancel to match it, since
     * extras are not compared.
     */
    void cancelScheduleNotification(NotificationModel model) {
        int notificationId = model.getNotificationId();
        Intent notificationIntent = new Intent(mContext, NotificationReceiver.class);

        notificationIntent.putExtra("intentType", POMODORO_NOTIFICATION_INTENT_TYPE);
        notificationIntent.putExtra("notificationId", notificationId);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notificationId, notificationIntent, flags);
        _getAlarmManager().cancel(pendingIntent);
        _getNotificationManager().cancel(notificationId);
        _getDatabase().deleteNotification(notificationId);
    }

    ArrayList<NotificationModel> getNotifications() {
        return _getDatabase().getNotifications();
    }

    private RingtoneManager getRingtoneManager() {
        return new RingtoneManager(mContext.getApplicationContext());
    }

    /**
     * Lists the titles of alarm-type ringtones. Null ringtones are skipped, so a list position can
     * differ from the cursor position.
     */
    ArrayList<String> getRingtones() {
        ArrayList<String> aryRingtone = new ArrayList<>();
        RingtoneManager mRingtoneManager = getRingtoneManager();
        mRingtoneManager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = mRingtoneManager.getCursor();
        int ringtoneCount = cursor.getCount();

        for (int i = 0; i < ringtoneCount; i++) {
            Ringtone ringtone = mRingtoneManager.getRingtone(i);
            if (ringtone != null) {
                String tone = ringtone.getTitle(mContext.getApplicationContext());

                aryRingtone.add(tone);
            }
        }
        cursor.close();
        return aryRingtone;
    }

    /**
     * Returns the cursor position of the first title that matches while ignoring case, or -1 when
     * none matches.
     */
    int findRingtoneIndex(String ringToneTitle) {
        int index = -1;

        RingtoneManager mRingtoneManager = getRingtoneManager();
        mRingtoneManager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = mRingtoneManager.getCursor();
        int ringtoneCount = cursor.getCount();
        for (int i = 0; i < ringtoneCount; i++) {
            Ringtone ringtone = mRingtoneManager.getRingtone(i);
            if (ringtone != null) {
                String tone = ringtone.getTitle(mContext.getApplicationContext());

                if (ringToneTitle.equalsIgnoreCase(tone)) {
                    index = i;
                    break;
                }
            }
        }
        cursor.close();
        return index;
    }

    /**
     * Looks up the position first and then loads a new manager and cursor, so the position refers
     * to a freshly built cursor of the same type.
     */
    void playRingtone(String ringtoneTitle) {
        int index = findRingtoneIndex(ringtoneTitle);

        if (index>-1) {
            RingtoneManager mRingtoneManager = getRingtoneManager();
            mRingtoneManager.setType(RingtoneManager.TYPE_ALARM);
            // getRingtone reads the position from the cursor, which only getCursor loads.
            Cursor cursor = mRingtoneManager.getCursor();
            Ringtone ringtone = mRingtoneManager.getRingtone(index);
            cursor.close();
            if (ringtone != null) {
                ringtone.play();
            }
        } else {
            Log.e(TAG, "can not found ring stone");
        }
    }

    void playSound(String soundName, int soundVolume, String soundType) {
        audioInterface.playAlarmSound(soundName, soundVolume, soundType);
    }

    /**
     * Returns the result of insertHistory. A missing key or a value of the wrong type throws
     * JSONException, and the method then returns 0.
     */
    int insertHistoryFromJSONString(String jsonString) {
        Log.e(TAG, "insertHistoryFromJSONString" + jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            HistoryModel model = new HistoryModel();
            model.setStartedAt(jsonObject.getDouble("startedAt"));
            model.setFinishedAt(jsonObject.getDouble("finishedAt"));
            model.setType(jsonObject.getString("type"));
            model.setName(jsonObject.getString("name"));
            model.setColor(jsonObject.getString("color"));
            return _getDatabase().insertHistory(model);

        } catch (JSONException e) {
            Log.e(TAG, "insertHistoryFromJSONString error" + e);
            e.printStackTrace();
        }

        return 0;
    }

    ArrayList<HistoryModel> getHistories() {
        return _getDatabase().getHistories();
    }

    void deleteAllHistories() {
        _getDatabase().deleteAllHistories();
    }

    /**
     * Reads and writes Database key-value storage. The details helpers below fix the key to
     * DETAILS_DATA_KEY.
     */
    String getStorage(String key) {
        return _getDatabase().getStorage(key);
    }

    void setStorage(String key, String data) {
        _getDatabase().insertOrUpdateStorage(key, data);
    }

    void setDetailsToStorage(String str) {
        setStorage(DETAILS_DATA_KEY, str);
    }

    String getDetailsFromStorage() {
        return getStorage(DETAILS_DATA_KEY);
    }

    /**
     * Changes the state only when the receiver is explicitly disabled, leaving the default state
     * alone. DONT_KILL_APP keeps the process running.
     */
    public void enableBootReceiver() {
        ComponentName receiver = new ComponentName(mContext, NotificationBootReceiver.class);
        PackageManager pm = mContext.getPackageManager();

        if (pm.getComponentEnabledSetting(receiver) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Disables the receiver unconditionally.
     */
    private void disableBootReceiver() {
        ComponentName receiver = new ComponentName(mContext, NotificationBootReceiver.class);
        PackageManager pm = mContext.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
    /**
     * Returns true when a process with the package's name has foreground importance. It returns
     * false when the running-process list is null.
     */
    public boolean isApplicationInForeground() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(mContext.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.pkgList.length > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Converts nested objects recursively. Types that are not Boolean, Integer, Double, String or
     * JSONObject become strings, so a Long of 5000000000 becomes "5000000000" and JSONObject.NULL
     * becomes "null".
     */
    WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }
}
