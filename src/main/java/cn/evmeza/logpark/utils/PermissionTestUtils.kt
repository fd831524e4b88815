package cn.evmeza.logpark.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File

/**
 * 文件写入权限测试：在各候选目录实际写入、读回并删除一个测试文件。
 */
object PermissionTestUtils {

    data class FileWriteTestResult(
        var success: Boolean = false,
        var appSpecificDirSuccess: Boolean = false,
        var appSpecificDirPath: String = "",
        var appSpecificDirError: String = "",
        var publicDirSuccess: Boolean = false,
        var publicDirPath: String = "",
        var publicDirMessage: String = "",
        var publicDirError: String = "",
        var internalDirSuccess: Boolean = false,
        var internalDirPath: String = "",
        var internalDirError: String = ""
    )

    fun testFileWritePermission(context: Context): FileWriteTestResult {
        val result = FileWriteTestResult()

        val appDir = context.getExternalFilesDir(null)
        result.appSpecificDirPath = appDir?.absolutePath ?: ""
        val appError = tryWrite(appDir)
        result.appSpecificDirSuccess = appError == null
        result.appSpecificDirError = appError ?: ""

        // Android 10 起公共目录受分区存储限制，不做直接写入测试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.publicDirSuccess = true
            result.publicDirMessage = "Android 10+ 使用分区存储，跳过公共目录测试"
        } else {
            @Suppress("DEPRECATION")
            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val publicError = tryWrite(publicDir)
            result.publicDirSuccess = publicError == null
            result.publicDirPath = if (publicError == null) publicDir.absolutePath else ""
            result.publicDirError = publicError ?: ""
        }

        val internalDir = context.filesDir
        result.internalDirPath = internalDir.absolutePath
        val internalError = tryWrite(internalDir)
        result.internalDirSuccess = internalError == null
        result.internalDirError = internalError ?: ""

        result.success = result.appSpecificDirSuccess && result.publicDirSuccess && result.internalDirSuccess
        return result
    }

    fun generateTestReport(context: Context): String {
        val r = testFileWritePermission(context)
        fun line(name: String, ok: Boolean, detail: String) = "$name: ${if (ok) "成功" else "失败"} ($detail)\n"
        return buildString {
            append("=== 文件写入权限测试报告 ===\n")
            append("设备信息: ${Build.MANUFACTURER} ${Build.MODEL}\n")
            append("Android版本: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append("总体结果: ${if (r.success) "成功" else "失败"}\n")
            append(line("应用专属目录", r.appSpecificDirSuccess,
                if (r.appSpecificDirSuccess) r.appSpecificDirPath else r.appSpecificDirError))
            append(line("公共下载目录", r.publicDirSuccess,
                if (!r.publicDirSuccess) r.publicDirError else r.publicDirPath.ifEmpty { r.publicDirMessage }))
            append(line("内部存储", r.internalDirSuccess,
                if (r.internalDirSuccess) r.internalDirPath else r.internalDirError))
        }
    }

    /** 写入成功返回 null，否则返回错误说明 */
    private fun tryWrite(dir: File?): String? {
        if (dir == null) return "目录不可用"
        val file = File(dir, "permission_test_${System.currentTimeMillis()}.tmp")
        return try {
            dir.mkdirs()
            file.writeText("permission test")
            if (file.readText() == "permission test") null else "写入内容校验失败"
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        } finally {
            file.delete()
        }
    }
}
