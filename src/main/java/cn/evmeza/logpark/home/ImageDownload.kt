package cn.evmeza.logpark.home

import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.AppLogger
import com.android.common.utils.AppUtil
import com.android.common.utils.acontext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载网络图片，保存到存储目录后显示下载完成对话框；失败时提示
 */
internal suspend fun imageDownload(fileName: String, url: String, bridge: AndroidInterface) {
    try {
        val name = withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            try {
                if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
                val bytes = conn.inputStream.use { it.readBytes() }
                saveDownloadedImage(bytes, fileName, conn.contentType.orEmpty(), bridge)
            } finally {
                conn.disconnect()
            }
        }
        AppLogger.download("AndroidInterface", "下载完成", "url=$url, fileName=$name")
        bridge.showDownloadSuccessDialog(name, bridge.getSavedFilePath(name))
    } catch (e: Exception) {
        AppLogger.downloadError("AndroidInterface", url, fileName, e)
        AppUtil.toastS(acontext.getString(R.string.save_image_failed))
    }
}

/**
 * 写入 bridge.getFileStorageHelper() 的最佳目录，返回文件名；fileName 为空时按时间和 mime 生成
 */
internal fun saveDownloadedImage(bytes: ByteArray, fileName: String, mime: String, bridge: AndroidInterface): String {
    if (bytes.isEmpty()) throw IllegalStateException("empty image")
    val dir = bridge.getFileStorageHelper()?.getBestStorageDirectory() ?: throw IllegalStateException("无法获取存储目录")
    if (!dir.exists()) dir.mkdirs()
    val ext = when {
        mime.contains("png") -> "png"
        mime.contains("gif") -> "gif"
        mime.contains("webp") -> "webp"
        else -> "jpg"
    }
    // 仅取文件名部分，防止写出存储目录之外
    val name = if (fileName.isNotEmpty()) File(fileName).name
    else "IMG_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.$ext"
    File(dir, name).writeBytes(bytes)
    return name
}
