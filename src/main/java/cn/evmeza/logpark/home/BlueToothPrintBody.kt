/*
 * Prints a ticket over Bluetooth by choosing a renderer from the JSON's layout field and emitting
 * its ESC commands to printFlow. The file-level openedMac remembers which MAC the shared
 * portManager was opened for, so a port is reused across calls until the selected printer changes.
 * Every failure ends in the catch block, and only then does failCallback run on the main thread.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.utils.AppLogger
import com.android.common.app.BaseApplication
import com.android.common.printing.ParkingEntryTicketRenderer
import com.android.common.printing.ParkingReceiptTicketRenderer
import com.android.common.printing.StandardTicketRenderer
import com.android.common.utils.portManager
import com.gprinter.bean.PrinterDevices
import com.gprinter.io.BluetoothPort
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod
import java.util.Vector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 当前 portManager 所连打印机的蓝牙地址 */
private var openedMac = ""

/**
 * 按 json 的 layout 选渲染器（默认 standard），必要时连接 CoreApplication.selectMac，
 * 把打印指令发到 printFlow；没有打印机或连接失败时在主线程执行 failCallback
 */
internal suspend fun blueToothPrintBody(json: String, failCallback: () -> Unit, printFlow: MutableSharedFlow<Vector<Byte>>) {
    try {
        // 测试打印传空串，按空数据渲染测试内容
        val jsonObj = if (json.isBlank()) JSONObject() else JSONObject(json)
        val layout = jsonObj.optString("layout", "")
        // When there is no data object, the top-level object itself is rendered.
        val data = jsonObj.optJSONObject("data") ?: jsonObj
        val renderers = listOf(StandardTicketRenderer(), ParkingEntryTicketRenderer(), ParkingReceiptTicketRenderer())
        // An unknown or empty layout falls back to the renderer named standard; first throws if no
        // renderer has that name.
        val renderer = renderers.firstOrNull { it.layoutName == layout } ?: renderers.first { it.layoutName == "standard" }
        val mac = CoreApplication.selectMac
        if (mac.isBlank()) throw IllegalStateException("no bluetooth printer")
        // The port is reused only while it was opened for the selected MAC; a changed selection
        // closes the old port first.
        if (portManager == null || openedMac != mac) {
            portManager?.closePort()
            portManager = null
            // 与 BluetoothVM.connectBlueTooth 相同的连接方式
            val device = PrinterDevices.Build()
                .setContext(BaseApplication.mContext)
                .setConnMethod(ConnMethod.BLUETOOTH)
                .setMacAddress(mac)
                .setCommand(Command.ESC)
                .build()
            val port = BluetoothPort(device)
            // If openPort returns false, control goes to the catch, so failCallback runs and
            // portManager stays null.
            if (!port.openPort()) throw IllegalStateException("open port failed: $mac")
            portManager = port
            // openedMac is updated only after a successful open, so it always matches the open
            // port.
            openedMac = mac
        }
        // The commands are emitted to the flow rather than written here; the flow's collector
        // sends them to the printer.
        printFlow.emit(renderer.renderEsc(data).command)
    } catch (e: Exception) {
        AppLogger.e("HomeVM", "蓝牙打印失败", e)
        // Any failure, including having no selected printer, runs failCallback on the main thread.
        withContext(Dispatchers.Main) { failCallback() }
    }
}
