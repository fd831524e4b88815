/*
 * Decodes a Base64 data URL, saves the bytes through saveDownloadedImage on the IO dispatcher and
 * then shows the download dialog for the saved name; any exception is logged and reported with a
 * toast.
 */
package cn.evmeza.logpark.home

import android.util.Base64
import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.AppLogger
import com.android.common.utils.AppUtil
import com.android.common.utils.acontext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 解码 data:image/...;base64,... 图片，保存到存储目录后显示下载完成对话框；失败时提示
 */
internal suspend fun base64ImageDownload(fileName: String, dataUrl: String, bridge: AndroidInterface) {
    try {
        val name = withContext(Dispatchers.IO) {
            // For "data:image/png;base64,AAAA", mime is image/png and the payload passed to decode
            // is AAAA.
            val mime = dataUrl.substringAfter("data:").substringBefore(";")
            val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
            saveDownloadedImage(bytes, fileName, mime, bridge)
        }
        AppLogger.download("AndroidInterface", "base64图片保存完成", "fileName=$name")
        // The dialog uses the name returned by the save, not the fileName that was requested.
        bridge.showDownloadSuccessDialog(name, bridge.getSavedFilePath(name))
    } catch (e: Exception) {
        // Only the first 64 characters of the data URL are logged.
        AppLogger.downloadError("AndroidInterface", dataUrl.take(64), fileName, e)
        AppUtil.toastS(acontext.getString(R.string.save_image_failed))
    }
}
