/*
 * Deferred action that sends a plate image string to the page's setPlateBase64 call.
 */
package cn.evmeza.logpark.home

internal class PlateBase64Callback(
    private val activity: HomeActivity,
    private val plate: String
) : () -> Unit {
    override fun invoke() {
        activity.callJs("setPlateBase64", plate)
    }
}
