package cn.evmeza.logpark.utils

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * 文件保存位置：优先应用专属外部存储的 Download 目录（无需存储权限），不可用时退回内部存储。
 */
class FileStorageHelper(private val context: Context) {

    fun getBestStorageDirectory(): File {
        val external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (external != null && (external.exists() || external.mkdirs()) && external.canWrite()) {
            return external
        }
        return File(context.filesDir, "downloads").apply { mkdirs() }
    }
}
