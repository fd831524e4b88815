/*
 * Turns a raw NV21 camera frame into a smaller bitmap for output: it JPEG-encodes the frame,
 * decodes it back with subsampling, rotates it a quarter turn, optionally scales it, then passes
 * it to emitPlateBase64. Each failing step emits a string prefixed "error:" on cameraData2 and
 * returns, and any other exception is caught and reported the same way. The three bitmap
 * references are nullable vars declared outside the try so the finally block can hand whichever
 * were created to recycleQuietly.
 */
package cn.evmeza.logpark.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.AppLogger
import com.android.common.utils.getAcontext
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 车牌裁剪图片
 */
internal suspend fun HomeVM.plateBitmapBody(byteArray: ByteArray, imgWidth: Int, imgHeight: Int, cameraData2: MutableSharedFlow<String>, context: Context) {
    var srcBitmap: Bitmap? = null
    var rotatedBitmap: Bitmap? = null
    var scaledBitmap: Bitmap? = null
    try {
        // Checking inputs up front gives bad frames a specific error message instead of falling
        // into the generic catch.
        if (byteArray.isEmpty() || imgWidth <= 0 || imgHeight <= 0) {
            AppLogger.e("HomeVM", "getPlateBitmap: invalid parameters - width: $imgWidth, height: $imgHeight, dataSize: ${byteArray.size}")
            cameraData2.emit("error:${getAcontext().getString(R.string.image_param_invalid)}")
            return
        }

        val image = YuvImage(byteArray, ImageFormat.NV21, imgWidth, imgHeight, null)
        val stream = ByteArrayOutputStream()
        try {
            // Quality 50 over the full frame; the JPEG round trip is what lets BitmapFactory
            // decode the NV21 data, which it cannot read directly.
            image.compressToJpeg(Rect(0, 0, imgWidth, imgHeight), 50, stream)
        } catch (e: Exception) {
            AppLogger.e("HomeVM", "getPlateBitmap: compressToJpeg failed", e)
            cameraData2.emit("error:${getAcontext().getString(R.string.image_compress_failed)}")
            return
        }
        // 即便 compressToJpeg 返回 false，也可能已经写入了部分数据，所以检查数据而非返回值
        val compressedData = stream.toByteArray()
        if (compressedData.isEmpty()) {
            AppLogger.e("HomeVM", "getPlateBitmap: compressed image is empty")
            cameraData2.emit("error:${getAcontext().getString(R.string.image_compress_empty)}")
            return
        }

        val options = BitmapFactory.Options().apply {
            // Sample size 4 decodes a quarter of each side, e.g. a 1920x1080 frame becomes
            // 480x270, and RGB_565 uses 2 bytes per pixel instead of 4.
            inSampleSize = 4
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        srcBitmap = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.size, options)

        if (srcBitmap == null) {
            AppLogger.e("HomeVM", "getPlateBitmap: decodeByteArray returned null")
            cameraData2.emit("error:${getAcontext().getString(R.string.image_decode_failed)}")
            return
        }

        // 旋转图片
        rotatedBitmap = rotateBitmap(90f, srcBitmap)
        
        if (rotatedBitmap == null) {
            AppLogger.e("HomeVM", "getPlateBitmap: rotateBitmap returned null")
            cameraData2.emit("error:${getAcontext().getString(R.string.image_rotate_failed)}")
            return
        }

        // 缩放图片到最大边 320px
        scaledBitmap = scaleToMaxSide(rotatedBitmap, HomeVM.PLATE_THUMB_MAX_SIDE)
        // If scaleToMaxSide gives null, the rotated bitmap is emitted as is.
        val finalBitmap = scaledBitmap ?: rotatedBitmap
        
        // 输出 base64
        emitPlateBase64(finalBitmap, HomeVM.PLATE_JPEG_QUALITY)
        
    } catch (e: Exception) {
        AppLogger.e("HomeVM", "getPlateBitmap: unexpected error", e)
        // The localized generic message is used only when the exception carries no message.
        val errorMsg = e.message ?: getAcontext().getString(R.string.image_process_failed)
        cameraData2.emit("error:$errorMsg")
    } finally {
        // 确保所有Bitmap都被回收
        recycleQuietly(srcBitmap, rotatedBitmap, scaledBitmap)
    }
}
