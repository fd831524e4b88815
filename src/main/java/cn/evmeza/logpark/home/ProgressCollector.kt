/*
 * Forwards each download progress value, a percentage, to the update dialog's progress display.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.utils.AppLogger

import kotlinx.coroutines.flow.FlowCollector

internal class ProgressCollector(private val activity: HomeActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        AppLogger.d("HomeActivity", "下载进度更新: $value%")
        activity.updateDialog.setProgress(value)
    }
}
