/*
 * Applies the stored watermark to a captured photo, compresses the result as JPEG and emits it to
 * cameraData as a data URL string. Every failure is emitted as a string that starts with "error:",
 * which CameraDataCollector checks for, so the collector always gets a value and never an
 * exception.
 */
package cn.evmeza.logpark.home

import android.graphics.Bitmap
import android.util.Base64
import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.AppLogger
import cn.evmeza.logpark.utils.PhotoWatermarkStore
import com.android.common.utils.acontext
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 拍照结果加水印后压缩为 JPEG，以 Base64 data URL 发到 cameraData；失败发 "error:" 前缀的消息
 */
internal suspend fun bitmapToBase64Body(bitmap: Bitmap?, cameraData: MutableSharedFlow<String>) {
    try {
        val marked = PhotoWatermarkStore.apply(bitmap)
        // A null or recycled image is reported as an error and is never compressed.
        if (marked == null || marked.isRecycled) {
            AppLogger.e("HomeVM", "bitmapToBase64: bitmap is null or recycled")
            cameraData.emit("error:" + acontext.getString(R.string.image_invalid))
            return
        }
        val outputStream = ByteArrayOutputStream()
        // JPEG quality 70 of 100 is used; the encoded bytes stay in memory until they are
        // converted to Base64.
        marked.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
        // 水印副本由这里创建，用完即回收；原图归 Glide 管理
        if (marked !== bitmap) marked.recycle()
        // NO_WRAP keeps the Base64 on one line, so the data URL contains no line breaks.
        val base64String = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
        cameraData.emit("data:image/jpeg;base64,$base64String")
    } catch (e: Exception) {
        AppLogger.e("HomeVM", "bitmapToBase64: error", e)
        // The exception's message is used when present, otherwise the localized fallback text.
        cameraData.emit("error:" + (e.message ?: acontext.getString(R.string.image_encode_failed)))
    }
}
