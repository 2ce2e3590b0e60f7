/*
 * Answers whether the app may post notifications and opens the system screen where the user can
 * change that. Both are stateless calls on the given context. The check asks a different question
 * depending on the Android version, and the settings screen is reached by an intent that names
 * this app's package.
 */
package com.dalmevo.pomodoro.clock.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object PermissionHelper {
    // On Android 13+ posting needs the POST_NOTIFICATIONS grant; before that only the user's switch counts.
    fun hasNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // Opens this app's notification settings; the context is not an activity, so a new task is needed.
    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
