/*
 * Receives each plate number from PlateScanBus. It clears the bus's pending plate first, then
 * passes the number to the activity's deliverPlateNumber.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.camera.PlateScanBus
import cn.evmeza.logpark.utils.AppLogger

import kotlinx.coroutines.flow.FlowCollector

internal class PlateNumberCollector(private val activity: HomeActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        AppLogger.d("HomeActivity", "PlateScanBus 收到车牌: $value")
        PlateScanBus.consumePendingPlate()
        activity.deliverPlateNumber(value)
    }
}
