// Stand-in for com.gprinter.bean.PrinterDevices (Gprinter SDK): the settings of one printer
// connection, made with PrinterDevices.Build().
package com.gprinter.bean

import android.content.Context
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod

class PrinterDevices private constructor(
    val connMethod: ConnMethod?,
    val macAddress: String?,
    val command: Command?,
    val callbackListener: CallbackListener?
) {
    override fun toString() = "PrinterDevices(connMethod=$connMethod, macAddress=$macAddress, command=$command)"

    class Build {
        private var connMethod: ConnMethod? = null
        private var macAddress: String? = null
        private var command: Command? = null
        private var callbackListener: CallbackListener? = null

        fun setContext(context: Context?) = this
        fun setConnMethod(connMethod: ConnMethod) = apply { this.connMethod = connMethod }
        fun setMacAddress(macAddress: String) = apply { this.macAddress = macAddress }
        fun setCommand(command: Command) = apply { this.command = command }
        fun setCallbackListener(listener: CallbackListener) = apply { callbackListener = listener }
        fun build() = PrinterDevices(connMethod, macAddress, command, callbackListener)
    }
}
