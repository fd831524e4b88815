package com.android.common.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.android.common.R

/**
 * Lists the denied permissions by their system labels and leads to the app's settings page.
 */
class PermissionDialog(activity: Activity, deniedPermissions: List<String>) : AlertDialog(activity) {

    init {
        val pm = activity.packageManager
        val names = deniedPermissions.joinToString("\n") {
            try {
                pm.getPermissionInfo(it, 0).loadLabel(pm).toString()
            } catch (e: Exception) {
                it
            }
        }
        setMessage(activity.getString(R.string.permission_denied_permanently) + "\n" + names)
        setButton(BUTTON_POSITIVE, activity.getString(R.string.go_to_settings)) { _, _ ->
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", activity.packageName, null))
            )
        }
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.later)) { _, _ -> }
    }
}
