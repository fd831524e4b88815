/*
 * Routes plate image results. A string that begins with "error" is logged and shown as a toast.
 * Any other string is passed to the web view after PLATE_BASE64_INJECT_DELAY_MS, wrapped in a
 * PlateBase64Callback.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.utils.AppLogger

import com.android.common.utils.AppUtil

import kotlinx.coroutines.flow.FlowCollector

internal class PlateImageResultCollector(
    private val activity: HomeActivity
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.startsWith("error")) {
            AppLogger.e("HomeActivity", "车牌识别图片错误: $value")
            AppUtil.toastS(value)
        } else {
            // Only the payload's length is logged, not its content.
            AppLogger.d("HomeActivity", "车牌识别图片就绪，数据长度: ${value.length}")
            activity.postToWebView(HomeActivity.PLATE_BASE64_INJECT_DELAY_MS, PlateBase64Callback(activity, value))
        }
    }
}
