// Stand-in for com.gprinter.io.BluetoothPort (Gprinter SDK): an RFCOMM (SPP) socket to the printer's
// mac through android.bluetooth, reporting to the device's CallbackListener; bytes the printer sends
// back go to onReceive.
package com.gprinter.io

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.gprinter.bean.PrinterDevices
import java.io.OutputStream
import java.util.UUID
import java.util.Vector

class BluetoothPort(private val devices: PrinterDevices) : PortManager() {
    @Volatile
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null

    @SuppressLint("MissingPermission")
    override fun openPort(): Boolean {
        closePort()
        val listener = devices.callbackListener
        listener?.onConnecting()
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("no bluetooth")
            val s = adapter.getRemoteDevice(devices.macAddress).createRfcommSocketToServiceRecord(SPP_UUID)
            runCatching { adapter.cancelDiscovery() }
            s.connect()
            socket = s
            output = s.outputStream
            startReading(s)
        } catch (e: Exception) {
            closePort()
            listener?.onFailure()
            return false
        }
        listener?.onSuccess(devices)
        return true
    }

    private fun startReading(s: BluetoothSocket) {
        val thread = Thread({
            val buf = ByteArray(1024)
            try {
                val input = s.inputStream
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0) devices.callbackListener?.onReceive(buf.copyOf(n))
                }
            } catch (_: Exception) {
            }
            if (socket === s) closePort()
        }, "BluetoothPort-read")
        thread.isDaemon = true
        thread.start()
    }

    @Synchronized
    override fun closePort(): Boolean {
        val s = socket ?: return false
        socket = null
        output = null
        runCatching { s.close() }
        devices.callbackListener?.onDisconnect()
        return true
    }

    @Synchronized
    override fun writeDataImmediately(data: Vector<Byte>): Boolean {
        val out = output ?: return false
        return try {
            out.write(data.toByteArray())
            out.flush()
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
