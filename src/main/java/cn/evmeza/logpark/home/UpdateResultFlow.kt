/*
 * Feeds the view model's updateResult flow into an UpdateResultCollector.
 */
package cn.evmeza.logpark.home

suspend fun HomeActivity.collectUpdateResult() {
    vm.updateResult.collect(UpdateResultCollector(this))
}
