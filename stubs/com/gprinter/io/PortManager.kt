// Stand-in for com.gprinter.io.PortManager (Gprinter SDK): a printer connection that opens, closes
// and writes command bytes.
package com.gprinter.io

import java.util.Vector

abstract class PortManager {
    abstract fun openPort(): Boolean
    abstract fun closePort(): Boolean
    abstract fun writeDataImmediately(data: Vector<Byte>): Boolean
}
