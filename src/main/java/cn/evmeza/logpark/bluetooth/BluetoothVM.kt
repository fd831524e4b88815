/*
 * Connects to a Bluetooth receipt printer by MAC address and, once the port opens, prints a fixed
 * test receipt to confirm the choice. connectBlueTooth closes any earlier port and builds a new
 * BluetoothPort on the IO dispatcher, with this view model as its CallbackListener. The result
 * therefore comes back through onSuccess or onFailure, not through the connect call. selectMac is
 * stored before the port opens and read again in onSuccess, where a successful write copies it
 * into CoreApplication.selectMac. callBack fires after either outcome; selectSucces fires only
 * after a written test page with a non-empty address.
 */
package cn.evmeza.logpark.bluetooth

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.R
import com.android.common.app.BaseApplication
import com.android.common.utils.AppUtil
import com.android.common.utils.acontext
import com.android.common.viewmodel.EmptyViewNodel
import com.gprinter.bean.PrinterDevices
import com.gprinter.command.EscCommand
import com.gprinter.command.LabelCommand
import com.gprinter.io.BluetoothPort
import com.gprinter.io.PortManager
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod
import com.lazy.library.logging.Logcat
import java.util.Vector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BluetoothVM : EmptyViewNodel(), CallbackListener {
    /**
     * Replaced on every connect and closed in onCleared; it is assigned inside the IO coroutine
     * and read by onSuccess to send the test page.
     */
    private var portManager: PortManager? = null
    /**
     * Invoked after both onSuccess and onFailure, whether or not the test page was written.
     */
    var callBack: (() -> Unit)? = null
    /**
     * Invoked only when the test page was written and selectMac is not empty.
     */
    var selectSucces: (() -> Unit)? = null
    /**
     * Remembered here so onSuccess knows which address to save once the printer answers.
     */
    private var selectMac: String = ""

    fun connectBlueTooth(mac: String) {
        selectMac = mac
        // Closes the previous port first, on the caller's thread, so choosing a second printer
        // does not leave the earlier connection open.
        portManager?.closePort()
        // Building and opening the port run off the main thread; the connection outcome arrives
        // later through the listener methods below.
        viewModelScope.launch(Dispatchers.IO) {
            val device = PrinterDevices.Build()
                .setContext(BaseApplication.mContext)
                .setConnMethod(ConnMethod.BLUETOOTH)
                .setMacAddress(mac)
                .setCommand(Command.ESC)
                .setCallbackListener(this@BluetoothVM)
                .build()
            // Assigned before openPort so that onSuccess can write through this same port.
            portManager = BluetoothPort(device)
            portManager?.openPort()
        }
    }

    /**
     * Builds the ESC byte stream sent by onSuccess: a double-size centred title, plain and
     * underlined text, left, centre and right alignment samples, a CODE128 barcode, a centred
     * closing line in font B, then a feed and a cut.
     */
    private fun getTestPrint(): Vector<Byte> {
        val esc = EscCommand()
        esc.addInitializePrinter()
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        // Doubles width and height for the title only; the next size call restores single size.
        esc.addSetCharcterSize(
            EscCommand.WIDTH_ZOOM.MUL_2,
            EscCommand.HEIGHT_ZOOM.MUL_2
        )
        esc.addText(acontext.getString(R.string.test_receipt_title))
        esc.addSetCharcterSize(
            EscCommand.WIDTH_ZOOM.MUL_1,
            EscCommand.HEIGHT_ZOOM.MUL_1
        )
        esc.addPrintAndLineFeed()
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addText(acontext.getString(R.string.test_print_text)) // 打印文字
        esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.UNDERLINE_2DOT)
        esc.addText(acontext.getString(R.string.test_underline))
        esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.OFF)
        esc.addText(acontext.getString(R.string.test_welcome))
        esc.addPrintAndLineFeed()
        esc.addText(acontext.getString(R.string.test_alignment))
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addText(acontext.getString(R.string.align_left)) // 居左
        esc.addPrintAndLineFeed()
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        esc.addText(acontext.getString(R.string.align_center)) // 居中
        esc.addPrintAndLineFeed()
        esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT)
        esc.addText(acontext.getString(R.string.align_right)) // 居右
        esc.addPrintAndLineFeed()
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addText(acontext.getString(R.string.test_bitmap))
        esc.addPrintAndLineFeed()
        esc.addText(acontext.getString(R.string.test_barcode))

        //打印 Barcode 条码，字体在条码下面，条码高 60px , 条码宽度1
        esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW)
        // The barcode is 60 dots high with module width 1, and its readable text is printed below
        // the bars.
        esc.addSetBarcodeHeight(60.toByte())
        esc.addSetBarcodeWidth(1.toByte())
        esc.addCODE128(esc.genCodeB("barcode128"))
        esc.addPrintAndLineFeed()
        esc.addPrintAndLineFeed()
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        esc.addSelectCharacterFont(EscCommand.FONT.FONTB)
        esc.addText(acontext.getString(R.string.test_complete)) // 打印完成
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addPrintAndLineFeed()
        esc.addPrintAndFeedLines(4.toByte())
        esc.addCutPaper()
        esc.addGeneratePlus(LabelCommand.FOOT.F2, 255.toByte(), 255.toByte())
        // Initialises the printer again at the end so that settings such as size, font and
        // justification do not carry into the next job.
        esc.addInitializePrinter()
        return esc.command
    }

    /**
     * Closes the open port when the view model is discarded and drops the reference.
     */
    override fun onCleared() {
        super.onCleared()
        portManager?.closePort()
        portManager = null
    }


    override fun onConnecting() {
        Logcat.d("PrinterDevices----> onConnecting")

    }

    override fun onCheckCommand() {
        Logcat.d("PrinterDevices----> onCheckCommand")

    }

    override fun onSuccess(printerDevices: PrinterDevices?) {
        Logcat.d("PrinterDevices----> onSuccess + $printerDevices")

        // The address is saved only if the write returns true; a false result skips the toasts and
        // goes straight to callBack.
        if (portManager?.writeDataImmediately(getTestPrint()) == true) {
            // An empty address shows a toast instead of being saved, and selectSucces is not
            // called.
            if (!TextUtils.isEmpty(selectMac)) {
                CoreApplication.selectMac = selectMac
                val message = acontext.getString(R.string.test_success)
                AppUtil.toastS(message)
                selectSucces?.invoke()
            } else {
                val msg = acontext.getString(R.string.mac_empty)
                AppUtil.toastS(msg)
            }
        }

        // Runs on every success callback, even when the write failed.
        callBack?.invoke()

    }

    override fun onReceive(data: ByteArray?) {
        Logcat.d("PrinterDevices----> onReceive $data")

    }

    override fun onFailure() {
        Logcat.d("PrinterDevices----> onFailure")
        // callBack runs before the failure toast; CoreApplication.selectMac keeps its earlier
        // value.
        callBack?.invoke()
        val message = acontext.getString(R.string.test_failed)
        AppUtil.toastS(message)
    }

    override fun onDisconnect() {
        Logcat.d("PrinterDevices----> onDisconnect")
    }
}
