/*
 * Buffers printFlow so upstream emissions can queue while PrintDataCollector writes.
 */
package cn.evmeza.logpark.home

import kotlinx.coroutines.flow.buffer

suspend fun HomeActivity.collectPrintData() {
    vm.printFlow
        .buffer()
        .collect(PrintDataCollector(this))
}
