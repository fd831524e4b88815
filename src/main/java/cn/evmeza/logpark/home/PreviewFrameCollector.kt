/*
 * Receives camera preview frames from PlateScanBus. It clears the bus's pending frame, then passes
 * the frame's raw bytes, width and height to the activity's schedulePlateBitmap.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.camera.PlateScanBus
import cn.evmeza.logpark.camera.PlateScanBus.Frame
import cn.evmeza.logpark.utils.AppLogger

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewFrameCollector(private val activity: HomeActivity) : FlowCollector<Frame> {
    override suspend fun emit(value: Frame) {
        AppLogger.d("HomeActivity", "PlateScanBus 收到预览帧: ${value.width}x${value.height}")
        PlateScanBus.consumePendingFrame()
        activity.schedulePlateBitmap(value.bytes, value.width, value.height)
    }
}
