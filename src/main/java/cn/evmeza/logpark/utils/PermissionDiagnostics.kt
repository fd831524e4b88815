/*
 * Works out whether the app can use storage on this device and turns the answer into a text
 * report. diagnoseStoragePermissions fills one mutable PermissionDiagnosisResult. It first records
 * device and version text, then picks one branch by API level to set status, hasPermission,
 * suggestion and permission details. Last, it checks the app-specific external directory, which
 * adds to details and suggestion. Because that check adds to the suggestion, it has to run after
 * the branch. generateReport runs the whole diagnosis again and formats every field as lines.
 */
package cn.evmeza.logpark.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.lazy.library.logging.Logcat

/**
 * 权限诊断工具
 * 用于检测和诊断应用的权限状态
 */
class PermissionDiagnostics {
    
    /**
     * All logic sits in the companion, so callers use these functions without creating an
     * instance.
     */
    companion object {
        private const val TAG = "PermissionDiagnostics"
        
        /**
         * 诊断存储权限状态
         */
        fun diagnoseStoragePermissions(context: Context): PermissionDiagnosisResult {
            // Starts with empty strings, false flags and an empty details list. The private
            // helpers change this same object instead of returning their own values.
            val result = PermissionDiagnosisResult()
            
            try {
                val sdkVersion = Build.VERSION.SDK_INT
                result.androidVersion = "${Build.VERSION.RELEASE} (API $sdkVersion)"
                result.deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"
                
                // The API 33 test must come before the API 30 test, because 33 and above also pass
                // the second one. For example, SDK 34 takes the media branch, SDK 31 the R branch
                // and SDK 29 the legacy branch.
                if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ 使用新的媒体权限
                    diagnoseMediaPermissions(context, result)
                } else if (sdkVersion >= Build.VERSION_CODES.R) {
                    // Android 11+ 使用应用专属目录，不需要额外权限
                    result.status = "Android 11+ 使用应用专属目录，无需额外权限"
                    // For API 30–32 this is set to true without checking any permission, so no
                    // permission entries are added to details.
                    result.hasPermission = true
                    result.suggestion = "应用可以正常使用存储功能"
                } else {
                    // Android 10 及以下使用传统存储权限
                    diagnoseLegacyStoragePermissions(context, result)
                }
                
                // 检查应用专属目录可用性
                checkAppSpecificDirectory(context, result)
                
            } catch (e: Exception) {
                // Only status, hasPermission and suggestion are overwritten here. Version text,
                // device text and any details added earlier stay. The directory check is skipped
                // in this case, so appSpecificDirAvailable stays false.
                result.status = "权限诊断失败: ${e.message}"
                result.hasPermission = false
                result.suggestion = "请检查应用权限设置"
                Logcat.w("权限诊断异常: ${e.message}")
            }
            
            return result
        }
        
        /**
         * 诊断 Android 13+ 媒体权限
         */
        private fun diagnoseMediaPermissions(context: Context, result: PermissionDiagnosisResult) {
            // Each check is true only when the result equals PERMISSION_GRANTED.
            val readMediaImages = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == 
                    PackageManager.PERMISSION_GRANTED
            val readMediaVideo = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == 
                    PackageManager.PERMISSION_GRANTED
            val readMediaAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == 
                    PackageManager.PERMISSION_GRANTED
            
            result.details.add("READ_MEDIA_IMAGES: $readMediaImages")
            result.details.add("READ_MEDIA_VIDEO: $readMediaVideo")
            result.details.add("READ_MEDIA_AUDIO: $readMediaAudio")
            
            // Any one of the three media permissions is enough. For example, images granted with
            // video and audio denied still gives true.
            val hasMediaPermission = readMediaImages || readMediaVideo || readMediaAudio
            result.hasPermission = hasMediaPermission
            
            if (hasMediaPermission) {
                result.status = "媒体权限已授予"
                result.suggestion = "应用可以访问媒体文件"
            } else {
                result.status = "媒体权限未授予"
                result.suggestion = "请在设置中开启媒体访问权限"
            }
        }
        
        /**
         * 诊断传统存储权限
         */
        private fun diagnoseLegacyStoragePermissions(context: Context, result: PermissionDiagnosisResult) {
            val writeExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
                    PackageManager.PERMISSION_GRANTED
            val readExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == 
                    PackageManager.PERMISSION_GRANTED
            
            result.details.add("WRITE_EXTERNAL_STORAGE: $writeExternalStorage")
            result.details.add("READ_EXTERNAL_STORAGE: $readExternalStorage")
            
            // Both permissions are required. For example, write granted but read denied gives
            // false and the "not fully granted" status.
            val hasStoragePermission = writeExternalStorage && readExternalStorage
            result.hasPermission = hasStoragePermission
            
            if (hasStoragePermission) {
                result.status = "存储权限已授予"
                result.suggestion = "应用可以正常读写外部存储"
            } else {
                result.status = "存储权限未完全授予"
                result.suggestion = "请在设置中开启存储权限"
            }
        }
        
        /**
         * 检查应用专属目录
         */
        private fun checkAppSpecificDirectory(context: Context, result: PermissionDiagnosisResult) {
            try {
                // The call can return null, which is handled below.
                val appSpecificDir = context.getExternalFilesDir("test")
                if (appSpecificDir != null) {
                    val canWrite = appSpecificDir.canWrite()
                    result.details.add("应用专属目录可写: $canWrite")
                    result.details.add("应用专属目录路径: ${appSpecificDir.absolutePath}")
                    
                    // A directory that exists but is not writable leaves the flag false and adds
                    // no suggestion text.
                    if (canWrite) {
                        result.appSpecificDirAvailable = true
                        // Adds a new line to whatever suggestion the version branch set, so it
                        // depends on that branch having run first.
                        result.suggestion += "\n应用专属目录可用，可以正常保存文件"
                    }
                } else {
                    result.details.add("无法获取应用专属目录")
                    result.appSpecificDirAvailable = false
                }
            } catch (e: Exception) {
                result.details.add("检查应用专属目录失败: ${e.message}")
                result.appSpecificDirAvailable = false
            }
        }
        
        /**
         * 生成权限诊断报告
         */
        fun generateReport(context: Context): String {
            // Nothing is cached, so every report checks permissions and the directory again.
            val result = diagnoseStoragePermissions(context)
            val report = StringBuilder()
            
            report.append("=== 权限诊断报告 ===\n")
            report.append("设备信息: ${result.deviceInfo}\n")
            report.append("Android版本: ${result.androidVersion}\n")
            report.append("权限状态: ${result.status}\n")
            report.append("是否有权限: ${result.hasPermission}\n")
            report.append("应用专属目录可用: ${result.appSpecificDirAvailable}\n")
            report.append("建议: ${result.suggestion}\n")
            
            // The details section is left out when the list is empty.
            if (result.details.isNotEmpty()) {
                report.append("\n详细信息:\n")
                result.details.forEach { detail ->
                    report.append("  - $detail\n")
                }
            }
            
            return report.toString()
        }
    }
    
    /**
     * 权限诊断结果数据类
     */
    data class PermissionDiagnosisResult(
        var androidVersion: String = "",
        var deviceInfo: String = "",
        var status: String = "",
        var hasPermission: Boolean = false,
        var appSpecificDirAvailable: Boolean = false,
        var suggestion: String = "",
        var details: MutableList<String> = mutableListOf()
    )
}
