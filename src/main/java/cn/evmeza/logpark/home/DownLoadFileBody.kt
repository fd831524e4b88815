package cn.evmeza.logpark.home

import cn.evmeza.logpark.utils.AppLogger
import com.android.common.utils.acontext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

/**
 * 下载安装包到 getExternalFilesDir("")/fileName
 * progress 依次发出变化的百分比，完成发 100，失败发 -1（UpdateDialog.setProgress 据此切换界面）
 */
internal suspend fun downLoadFileBody(url: String, fileName: String, progress: MutableSharedFlow<Int>) {
    try {
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            try {
                if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
                val total = conn.contentLengthLong
                var done = 0L
                var last = 0
                File(acontext.getExternalFilesDir(""), fileName).outputStream().use { out ->
                    conn.inputStream.use { input ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read != -1) {
                            out.write(buffer, 0, read)
                            done += read
                            // 100 只在写完后发出，避免提前显示下载成功
                            val percent = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else last
                            if (percent != last) {
                                last = percent
                                progress.emit(percent)
                            }
                            read = input.read(buffer)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
        AppLogger.download("HomeVM", "下载完成", "url=$url, fileName=$fileName")
        progress.emit(100)
    } catch (e: Exception) {
        AppLogger.downloadError("HomeVM", url, fileName, e)
        progress.emit(-1)
    }
}
