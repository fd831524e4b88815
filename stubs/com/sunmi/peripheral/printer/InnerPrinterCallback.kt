// Stand-in for com.sunmi.peripheral.printer.InnerPrinterCallback (Sunmi built-in printer SDK): told
// when the printer service connects or goes away.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
