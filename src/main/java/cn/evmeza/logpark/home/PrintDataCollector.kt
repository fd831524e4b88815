/*
 * Writes each batch of print bytes directly to the shared portManager. It then hides the print
 * loading view on the UI thread.
 */
package cn.evmeza.logpark.home

import android.view.View

import cn.evmeza.logpark.utils.AppLogger

import com.android.common.utils.portManager

import java.util.Vector

import kotlinx.coroutines.flow.FlowCollector

internal class PrintDataCollector(
    private val activity: HomeActivity
) : FlowCollector<Vector<Byte>> {
    override suspend fun emit(value: Vector<Byte>) {
        AppLogger.i("HomeActivity", "蓝牙打印数据发送，数据大小: ${value.size} bytes")
        // When portManager is null the write is skipped, but the loading view is still hidden.
        portManager?.writeDataImmediately(value)
        activity.runOnUiThread {
            activity.vb.printLoading.visibility = View.GONE
        }
    }
}
