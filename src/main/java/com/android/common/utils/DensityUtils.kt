package com.android.common.utils

import android.app.Activity

/**
 * Screen adaptation: every activity gets a density at which the screen is 360dp wide.
 */
object DensityUtils {
    private const val DESIGN_WIDTH_DP = 360f

    fun setDensity(activity: Activity) {
        val appMetrics = acontext.resources.displayMetrics
        val density = appMetrics.widthPixels / DESIGN_WIDTH_DP
        // Keeps the user's font scale.
        val fontScale = appMetrics.scaledDensity / appMetrics.density
        activity.resources.displayMetrics.apply {
            this.density = density
            scaledDensity = density * fontScale
            densityDpi = (160 * density).toInt()
        }
    }

    fun dp2px(dp: Float): Float = dp * acontext.resources.displayMetrics.density

    fun getScreenWidth(): Int = acontext.resources.displayMetrics.widthPixels
}
