// Stand-in for com.sunmi.peripheral.printer.InnerResultCallback (Sunmi built-in printer SDK): the
// results the printer service reports for each command.
package com.sunmi.peripheral.printer

abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String)
    abstract fun onRaiseException(code: Int, msg: String)
    abstract fun onPrintResult(code: Int, msg: String)
}
