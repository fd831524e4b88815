/*
 * Clears the page's plate number. When a bitmap is present, it schedules that bitmap for the view
 * model after PLATE_IMAGE_DELAY_MS.
 */
package cn.evmeza.logpark.home

import android.graphics.Bitmap

internal class ScanPlateCallback(
    private val activity: HomeActivity,
    private val bitmap: Bitmap?
) : () -> Unit {
    override fun invoke() {
        activity.callJs("setPlateNumber", "")
        // A null bitmap only clears the field.
        bitmap?.let { src ->
            activity.postToWebView(HomeActivity.PLATE_IMAGE_DELAY_MS, ScanBitmapPost(activity, src))
        }
    }
}
