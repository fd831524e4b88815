/*
 * Function object taking a photo Uri: logs it, then hands it to the view model's getPhotoBase64.
 */
package cn.evmeza.logpark.home

import android.net.Uri
import cn.evmeza.logpark.utils.AppLogger

/**
 * 相机拍摄完成回调
 */
internal class CameraCaptureCallback(
    private val vm: HomeVM
): (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        AppLogger.i("HomeVM", "相机拍照完成，照片URI: $uri")
        vm.getPhotoBase64(uri)
    }
}
