/*
 * Drives a home screen's camera, update, download, image and print work, and hands every result to
 * the UI through shared flows instead of return values. Each public entry point starts a coroutine
 * in viewModelScope and passes the relevant flow to a body function that does the work. Camera and
 * plate images end up as Base64 strings on cameraData or cameraData2, and print bytes go through
 * printFlow. The bitmap helpers for scaling, rotating and recycling return null instead of
 * throwing, so callers must check the result.
 */
package cn.evmeza.logpark.home

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.viewModelScope
import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.AppLogger
import com.android.common.app.BaseApplication
import com.android.common.datas.UpdateResult
import com.android.common.dialog.PermissionDialog
import com.android.common.repository.AppRepository
import com.android.common.utils.acontext
import com.android.common.utils.doPhoto
import com.android.common.viewmodel.EmptyViewNodel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lazy.library.logging.Logcat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.LinkedHashSet
import java.util.Vector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch

class HomeVM : EmptyViewNodel() {

    companion object {
        /** 缩放时的最大边长 */
        internal const val PLATE_THUMB_MAX_SIDE = 320

        /** 缩略图 JPEG 质量 */
        internal const val PLATE_JPEG_QUALITY = 55
    }

    /**
     * These flows are created with no replay and no buffer, so emit suspends until current
     * collectors take the value, and a value emitted while nothing is collecting is lost.
     */
    val cameraData = MutableSharedFlow<String>()
    val cameraData2 = MutableSharedFlow<String>()
    val progressResult: MutableSharedFlow<Int> = MutableSharedFlow()

    //获取版本信息
    val updateResult: MutableSharedFlow<UpdateResult> = MutableSharedFlow()

    //apk下载成功
    val succApk: MutableSharedFlow<UpdateResult.CheckData> = MutableSharedFlow()
    //apk检测错误
    val checkFailed: MutableSharedFlow<String> = MutableSharedFlow()
    // 打印字节码
    val printFlow: MutableSharedFlow<Vector<Byte>> by lazy(HomeVMPrintFlowSource)
    // 打印状态（打印中，是否测试打印）
    val isPrinting = MutableSharedFlow<Pair<Boolean, Boolean>>()

    fun goCameraActivity() {
        AppLogger.userAction("HomeVM", "相机活动", "用户请求打开相机")
        viewModelScope.launch {
            val startTime = System.currentTimeMillis()

            // 在Main线程执行权限检查
            val noPermissions = withContext(Dispatchers.Main) {
                checkCameraPermissions()
            }

            if (noPermissions.isNotEmpty()) {
                AppLogger.w("HomeVM", "相机权限请求失败，缺少权限: ${noPermissions.joinToString()}")
                // 显示权限请求弹窗
                val currentActivity = BaseApplication.getCurrentActivity()
                // With no current activity, no dialog is shown, but the coroutine still stops
                // without taking a photo.
                currentActivity?.let { activity ->
                    val dialog = PermissionDialog(activity, noPermissions)
                    dialog.show()
                }
                return@launch
            }

            AppLogger.i("HomeVM", "相机权限检查通过")

            doPhoto(0, CameraCaptureCallback(this@HomeVM))
            // The time is measured from the start of the coroutine, so it covers the permission
            // check and the doPhoto call.
            val elapsed = System.currentTimeMillis() - startTime
            AppLogger.performance("HomeVM", "相机权限检查和拍照", elapsed)
        }
    }

    /**
     * 根据接口地址来下载文件
     * */
    fun downLoadFile(url: String, fileName: String) {
        AppLogger.i("HomeVM", "开始下载文件，URL: $url, 文件名: $fileName")

        viewModelScope.launch {
            // Download progress is reported through progressResult.
            downLoadFileBody(url, fileName, progressResult)
        }
    }
    /**
     * 获取当前apk的版本信息
     * */
    fun getApkVersion() {
        AppLogger.i("HomeVM", "开始检查应用更新")

        viewModelScope.launch {
            try {
                // The catch operator only sees exceptions from the upstream repository flow. An
                // exception thrown inside the collector passes it by and reaches the outer try
                // instead.
                AppRepository.getApkVersion().catch { e ->
                    apkVersionCatchBody(this, e, checkFailed)
                    AppLogger.e("HomeVM", "应用更新检查异常", e)
                    // This message is emitted after apkVersionCatchBody has run with the same
                    // flow.
                    checkFailed.emit(acontext.getString(R.string.update_check_exception) + e.message)
                }.collect(apkVersionCollector(updateResult, succApk, checkFailed, progressResult))
            } catch (e: Exception) {
                AppLogger.e("HomeVM", "应用更新检查异常", e)
                checkFailed.emit(acontext.getString(R.string.update_check_exception) + e.message)
            }
        }
    }

    /**
     * 拍照返回
     */
    fun getTakePictureBitmap(bitmap: Bitmap) {
        // Image work runs on Dispatchers.IO to keep the main thread free.
        viewModelScope.launch(Dispatchers.IO) {
            takePictureBitmapBody(bitmap, cameraData, acontext)
        }
    }

    /**
     * 处理车牌图像数据
     */
    fun getPlateBitmap(byteArray: ByteArray, imgWidth: Int, imgHeight: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            plateBitmapBody(byteArray, imgWidth, imgHeight, cameraData2, acontext)
        }
    }


    internal fun getPhotoBase64(uri: Uri) {
        // The image is loaded with the application context. No onLoadFailed override is given, so
        // a failed load emits nothing on cameraData.
        Glide.with(BaseApplication.mContext)
            .asBitmap()
            .load(uri)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    bitmapToBase64(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    private fun bitmapToBase64(bitmap: Bitmap?) {
        viewModelScope.launch(Dispatchers.IO) {
            bitmapToBase64Body(bitmap, cameraData)
        }
    }


    /**
     * 将照片压缩为 JPEG，以 Base64 data URL 形式通过 cameraData2 发出
     *
     * @param quality JPEG 质量 1–100
     */
    internal suspend fun emitPlateBase64(bitmap: Bitmap?, quality: Int = 70) {
        // The stream is declared outside try so that finally can close it on every path.
        var outputStream: ByteArrayOutputStream? = null
        try {
            if (bitmap == null || bitmap.isRecycled) {
                AppLogger.e("HomeVM", "emitPlateBase64: bitmap is null or recycled")
                // Error values are marked by the "error:" prefix, and successful values start with
                // "data:image/jpeg;base64,". Collectors tell the two apart by that prefix.
                cameraData2.emit("error:" + acontext.getString(R.string.image_invalid))
                return
            }

            outputStream = ByteArrayOutputStream()
            // An out-of-range quality is clamped: 0 becomes 1 and 150 becomes 100.
            val q = quality.coerceIn(1, 100)
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, outputStream)
            outputStream.flush()

            val imageBytes = outputStream.toByteArray()
            // NO_WRAP leaves out line breaks, so the data URL stays a single line.
            val base64String: String = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            val dataUrl = "data:image/jpeg;base64,$base64String"
            cameraData2.emit(dataUrl)

        } catch (e: Exception) {
            AppLogger.e("HomeVM", "emitPlateBase64: error", e)
            // If the exception has no message, the localized encode-failure text is used instead.
            cameraData2.emit("error:" + (e.message ?: acontext.getString(R.string.image_encode_failed)))
        } finally {
            try {
                outputStream?.close()
            } catch (closeEx: IOException) {
                AppLogger.e("HomeVM", "emitPlateBase64: close stream failed", closeEx)
            }
        }
    }

    /** 按最长边等比缩小；无需缩放时返回原图，失败时返回 null */
    internal fun scaleToMaxSide(bitmap: Bitmap, maxSide: Int): Bitmap? {
        if (bitmap.isRecycled || maxSide <= 0) return null
        val w = bitmap.width
        val h = bitmap.height
        // For example, 1280x720 with maxSide 320 gives scale 0.25 and a result of 320x180. Because
        // the input itself is returned when no scaling is needed, callers may hold the same object
        // twice.
        val bigger = Math.max(w, h)
        if (bigger <= maxSide) return bitmap
        val scale = maxSide.toFloat() / bigger
        // The floor of 1 matters for thin images. For example, 4000x10 scaled to 320 gives a
        // height of 0.8, which would truncate to 0 and make createScaledBitmap fail.
        val nw = (w * scale).toInt().coerceAtLeast(1)
        val nh = (h * scale).toInt().coerceAtLeast(1)
        return try {
            Bitmap.createScaledBitmap(bitmap, nw, nh, true)
        } catch (e: Exception) {
            AppLogger.e("HomeVM", "scaleToMaxSide failed", e)
            null
        }
    }

    /** 回收各 Bitmap（同一对象只回收一次），忽略回收时的异常 */
    internal fun recycleQuietly(vararg bitmaps: Bitmap?) {
        // A bitmap that appears twice, such as an unscaled result from scaleToMaxSide, is skipped
        // after its first recycle, both by the set and by the isRecycled check.
        val seen = LinkedHashSet<Bitmap>()
        for (b in bitmaps) {
            if (b == null || b.isRecycled || !seen.add(b)) continue
            try {
                // Failures here are ignored on purpose so that one bad bitmap does not stop the
                // others from being recycled.
                b.recycle()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * @param angle 旋转角度
     * @param bitmap 输入为空或已回收时返回 null
     */
    internal fun rotateBitmap(angle: Float, bitmap: Bitmap?): Bitmap? {
        if (bitmap == null || bitmap.isRecycled) {
            AppLogger.e("HomeVM", "rotateBitmap: bitmap is null or recycled")
            return null
        }
        return try {
            val matrix = Matrix()
            matrix.postRotate(angle)
            // The output size follows the rotation, so 640x480 turned by 90 degrees becomes
            // 480x640. For an angle that leaves the image unchanged, Android may return the source
            // object itself.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: Exception) {
            AppLogger.e("HomeVM", "rotateBitmap: failed to rotate bitmap", e)
            null
        }
    }

    /**
     * 蓝牙打印
     * */
    fun blueToothPrint(json: String, failCallback: () -> Unit) {
        Logcat.d("----->  in blueToothPrint")
        viewModelScope.launch(Dispatchers.IO) {
            // printFlow is read here on the IO dispatcher, which creates it through its lazy
            // initializer on the first call.
            blueToothPrintBody(json, failCallback, printFlow)
        }
    }
}
