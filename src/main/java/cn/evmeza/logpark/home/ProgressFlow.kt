/*
 * Streams the view model's progressResult into a ProgressCollector until collection ends.
 */
package cn.evmeza.logpark.home

suspend fun HomeActivity.collectProgress() {
    vm.progressResult.collect(ProgressCollector(this))
}
