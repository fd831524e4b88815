/*
 * Asks for the camera permission through requstPermissions and returns the list it yields.
 */
package cn.evmeza.logpark.home

import android.Manifest
import com.android.common.utils.requstPermissions

internal suspend fun checkCameraPermissions(): List<String> {
    val permissions = arrayOf(
        Manifest.permission.CAMERA
    )
    return requstPermissions(permissions)
}
