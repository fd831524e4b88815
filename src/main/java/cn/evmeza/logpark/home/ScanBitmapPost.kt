/*
 * Deferred action that hands a captured bitmap to the view model's getTakePictureBitmap.
 */
package cn.evmeza.logpark.home

import android.graphics.Bitmap

internal class ScanBitmapPost(
    private val activity: HomeActivity,
    private val bitmap: Bitmap
) : () -> Unit {
    override fun invoke() {
        activity.vm.getTakePictureBitmap(bitmap)
    }
}
