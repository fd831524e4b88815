/*
 * Routes camera results from a string flow to the page: error values become a log entry and a
 * toast, and everything else is passed to the page's showBitmapBase64 JavaScript function through
 * the activity's AgentWeb instance.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.utils.AppLogger

import com.android.common.utils.AppUtil

import kotlinx.coroutines.flow.FlowCollector

internal class CameraDataCollector(
    private val activity: HomeActivity
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Error values are logged and toasted; any other value goes straight to showBitmapBase64
        // without posting.
        if (value.startsWith("error")) {
            AppLogger.e("HomeActivity", "相机数据处理错误: $value")
            AppUtil.toastS(value)
        } else {
            AppLogger.d("HomeActivity", "相机数据处理成功，数据长度: ${value.length}")
            // The whole data URL is passed as a single argument, and only its length is logged.
            activity.mAgentWeb.jsAccessEntrace.quickCallJs("showBitmapBase64", value)
        }
    }
}
