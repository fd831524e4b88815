// Stand-in for com.gprinter.utils.CallbackListener (Gprinter SDK): what a printer port reports while
// it connects, receives data and disconnects.
package com.gprinter.utils

import com.gprinter.bean.PrinterDevices

interface CallbackListener {
    fun onConnecting()
    fun onCheckCommand()
    fun onSuccess(printerDevices: PrinterDevices?)
    fun onReceive(data: ByteArray?)
    fun onFailure()
    fun onDisconnect()
}
