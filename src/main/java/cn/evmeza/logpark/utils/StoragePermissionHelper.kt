package cn.evmeza.logpark.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * 存储权限：Android 10 起应用专属目录无需权限，更早版本检查并请求 WRITE_EXTERNAL_STORAGE。
 * 检查结果缓存在进程内，授权结果返回后由调用方清除缓存。
 */
class StoragePermissionHelper(private val activity: FragmentActivity) {

    companion object {
        // 与 HomeActivity.onRequestPermissionsResult 处理的请求码一致
        private const val STORAGE_PERMISSION_REQUEST_CODE = 1001

        @Volatile
        private var cachedPermission: Boolean? = null

        fun hasStoragePermission(context: Context): Boolean {
            return cachedPermission ?: forceCheckStoragePermission(context)
        }

        /** 忽略缓存重新检查，并更新缓存 */
        fun forceCheckStoragePermission(context: Context): Boolean {
            val granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
            cachedPermission = granted
            return granted
        }

        fun clearPermissionCache() {
            cachedPermission = null
        }
    }

    /** 已有权限返回 true；否则发起请求，结果回到 activity 的 onRequestPermissionsResult */
    fun checkAndRequestPermission(): Boolean {
        if (forceCheckStoragePermission(activity)) {
            return true
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_REQUEST_CODE
        )
        return false
    }
}
