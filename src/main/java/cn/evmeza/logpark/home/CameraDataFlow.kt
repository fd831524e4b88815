/*
 * Passes each emission of the view model's cameraData flow to a CameraDataCollector.
 */
package cn.evmeza.logpark.home

suspend fun HomeActivity.collectCameraData() {
    vm.cameraData.collect(CameraDataCollector(this))
}
