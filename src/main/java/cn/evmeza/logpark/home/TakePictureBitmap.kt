/*
 * Shrinks a captured bitmap to a tenth of each side and passes the result to emitPlateBase64. A
 * recycled input, a failed createBitmap or any other exception is reported as an "error:" string
 * on cameraData.
 */
package cn.evmeza.logpark.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.AppLogger
import com.android.common.utils.getAcontext
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 将 Bitmap 缩小到原尺寸的 1/10 并输出 base64
 */
internal suspend fun HomeVM.takePictureBitmapBody(bitmap: Bitmap, cameraData: MutableSharedFlow<String>, context: Context) {
    try {
        // A recycled bitmap cannot be read, so it is rejected before createBitmap touches its
        // pixels.
        if (bitmap.isRecycled) {
            AppLogger.e("HomeVM", "getTakePictureBitmap: bitmap is recycled")
            cameraData.emit("error:${getAcontext().getString(R.string.image_recycled)}")
            return
        }

        val matrix = Matrix().apply {
            // Scale 0.1 on both axes: a 4000x3000 bitmap becomes 400x300, about one hundredth of
            // the pixels.
            setScale(0.1f, 0.1f)
        }
        
        val scaledBmp = try {
            // The final true turns on filtering while scaling, which smooths the downsampled
            // image.
            Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        } catch (e: Exception) {
            AppLogger.e("HomeVM", "getTakePictureBitmap: createBitmap failed", e)
            cameraData.emit("error:${getAcontext().getString(R.string.image_scale_failed)}")
            return
        }

        // 输出 base64
        emitPlateBase64(scaledBmp, HomeVM.PLATE_JPEG_QUALITY)
        
    } catch (e: Exception) {
        AppLogger.e("HomeVM", "getTakePictureBitmap: unexpected error", e)
        val errorMsg = e.message ?: getAcontext().getString(R.string.image_process_failed)
        cameraData.emit("error:$errorMsg")
    }
}
