/*
 * Holds the settings of one scheduled notification and converts them to and from an Android
 * Bundle. The K_ constants are the Bundle keys used by both the constructor and toBundle, so a key
 * change must be made in one place for both directions to agree. The constructor fills absent
 * values from the defaults declared here. toBundle writes every field back under the same keys, so
 * a model rebuilt from its own Bundle keeps its values, except that a null title, sound name or
 * sound type comes back as its default.
 */
package com.dalmevo.pomodoro.notification;

import android.os.Bundle;

import java.io.Serializable;

@SuppressWarnings("unused")
public class NotificationModel implements Serializable {
    public static final String K_ID = "id";
    public static final String K_NOTIFICATION_ID = "notificationId";
    public static final String K_FIRE_DATE = "fireDate";
    public static final String K_MESSAGE = "message";
    public static final String K_CATEGORY_ID = "categoryId";
    public static final String K_TITLE = "title";
    public static final String K_SOUND_NAME = "soundName";
    public static final String K_SOUND_TYPE = "soundType";
    public static final String K_SOUND_VOLUME = "soundVolume"; // [0..100]%
    public static final String K_PLAY_SOUND = "playSound";
    public static final String K_VIBRATION = "vibration";

    public static final String TITLE_DEFAULT = "Pomodoro";

    public static final String SOUND_NAME_DEFAULT = "pomodoro.mp3";
    public static final String SOUND_TYPE_DEFAULT = "alarm";
    public static final int SOUND_VOLUME_DEFAULT = 100;
    /**
     * Upper end of the 0 to 100 percent volume range. Nothing in this class clamps soundVolume to
     * it, so values outside the range pass through unchanged.
     */
    public static final int SOUND_VOLUME_MAX = 100;

    public static final int VIBRATION_DEFAULT = 100;

    public static final String JSON_DATA = "jsonData";

    public static final String finishFocusId = "id-notification-finish-focus";
    public static final String finishShortBreakId = "id-notification-finish-short-break";
    public static final String finishLongBreakId = "id-notification-finish-long-break";

    private int notificationId;
    private int id;
    private String categoryId;
    private String message;
    private double fireDate;
    private String title;
    private String soundName;
    private String soundType;
    /**
     * soundVolume and vibration are doubles while their defaults are ints; the int defaults widen,
     * so a missing volume reads as 100.0.
     */
    private double soundVolume;
    private boolean playSound;
    private double vibration;

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getFireDate() {
        return fireDate;
    }

    public void setFireDate(double fireDate) {
        this.fireDate = fireDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public String getSoundType() {
        return soundType;
    }

    public void setSoundType(String soundType) {
        this.soundType = soundType;
    }

    public double getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(double soundVolume) {
        this.soundVolume = soundVolume;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    public double getVibration() {
        return vibration;
    }

    public void setVibration(double vibration) {
        this.vibration = vibration;
    }

    /**
     * Keys with no default give 0, 0.0 or null when absent. Bundle's typed getters also return the
     * default when a key holds a value of another type, so an int stored under K_FIRE_DATE reads
     * as 0.0.
     */
    public NotificationModel(Bundle bundle) {
        this.notificationId = bundle.getInt(K_NOTIFICATION_ID);
        this.id = bundle.getInt(K_ID);
        this.message = bundle.getString(K_MESSAGE);
        this.fireDate = bundle.getDouble(K_FIRE_DATE);
        // The two-argument getString also returns the default when the key is present but mapped
        // to null, so a null title becomes TITLE_DEFAULT.
        this.title = bundle.getString(K_TITLE, TITLE_DEFAULT);
        this.categoryId = bundle.getString(K_CATEGORY_ID);
        this.soundName = bundle.getString(K_SOUND_NAME, SOUND_NAME_DEFAULT);
        this.soundType = bundle.getString(K_SOUND_TYPE, SOUND_TYPE_DEFAULT);
        this.soundVolume = bundle.getDouble(K_SOUND_VOLUME, SOUND_VOLUME_DEFAULT);
        // A Bundle without this key still plays a sound.
        this.playSound = bundle.getBoolean(K_PLAY_SOUND, true);
        this.vibration = bundle.getDouble(K_VIBRATION, VIBRATION_DEFAULT);
    }

    @Override
    public String toString() {
        return "Notification{" +
                "notificationId='" + notificationId + '\'' +
                ", id=" + id +
                ", message='" + message + '\'' +
                ", fireDate=" + fireDate +
                ", title='" + title + '\'' +
                ", categoryId='" + categoryId + '\'' +
                ", soundName='" + soundName + '\'' +
                ", soundType='" + soundType + '\'' +
                ", soundVolume=" + soundVolume +
                ", playSound=" + playSound +
                ", vibration="+vibration+
                '}';
    }

    /**
     * Null strings are written as explicit null mappings. The constructor's defaulting getters
     * treat these the same as missing keys.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(K_NOTIFICATION_ID, this.notificationId);
        bundle.putInt(K_ID, this.id);
        bundle.putString(K_MESSAGE, this.message);
        bundle.putDouble(K_FIRE_DATE, this.fireDate);
        bundle.putString(K_TITLE, this.title);
        bundle.putString(K_CATEGORY_ID, this.categoryId);
        bundle.putString(K_SOUND_NAME, this.soundName);
        bundle.putString(K_SOUND_TYPE, this.soundType);
        bundle.putDouble(K_SOUND_VOLUME, this.soundVolume);
        bundle.putBoolean(K_PLAY_SOUND, this.playSound);
        bundle.putDouble(K_VIBRATION, this.vibration);

        return bundle;
    }
}
