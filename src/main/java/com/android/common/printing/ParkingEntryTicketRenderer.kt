/*
 * Turns a JSON object into an ESC/POS command sequence for a parking entry ticket, identified by
 * the layout name parking_entry. renderEsc appends commands in print order. It adds a bold title,
 * label and value rows through displayLine, an optional arrears row, and a QR section from a
 * loaded image or generated by the printer. Tips, the park name, line feeds and a cut follow. All
 * helpers write into the same EscCommand, and displayLine always ends with emphasis off, so the
 * next row starts plain.
 */
package com.android.common.printing

import android.graphics.Bitmap
import android.text.TextUtils
import com.android.common.R
import com.android.common.utils.acontext
import com.bumptech.glide.Glide
import com.gprinter.command.EscCommand
import org.json.JSONObject

class ParkingEntryTicketRenderer : PrintLayoutRenderer {
    override val layoutName: String = "parking_entry"

    override fun renderEsc(data: JSONObject): EscCommand {
        val escCommand = EscCommand()
        escCommand.addInitializePrinter()
        // An empty JSON object prints only a large centered test line, with no paper cut.
        if (data.length() == 0) {
            escCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            escCommand.addSetCharcterSize(
                EscCommand.WIDTH_ZOOM.MUL_2,
                EscCommand.HEIGHT_ZOOM.MUL_2
            )
            escCommand.addText("蓝牙打印机模块测试\n") // 打印文字
            return escCommand
        }
        escCommand.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2)
        fontBold(escCommand, true)
        escCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        escCommand.addText(acontext.getString(R.string.parking_receipt_title))
        fontBold(escCommand, false)
        escCommand.addPrintAndLineFeed()

        escCommand.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1)
        escCommand.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        // The spot row appears only when isRoad is true. Missing fields print as empty text
        // through the optString defaults.
        if (data.optBoolean("isRoad", false)) {
            val parkNo = data.optString("roadName", "")
            this.displayLine(escCommand,acontext.getString(R.string.parking_spot),parkNo)
        }
        this.displayLine(escCommand,acontext.getString(R.string.license_plate),data.optString("carNo", ""))
        this.displayLine(escCommand,acontext.getString(R.string.entry_time),data.optString("inTime", ""))
        val isParkCode = data.optBoolean("isParkCode", false)
        // With isParkCode true, the type value gets no newline, so the berth number row continues
        // on the same printed line as the vehicle type.
        this.displayLine(escCommand,acontext.getString(R.string.vehicle_type),data.optString("carType", ""), isEnd = !isParkCode)
        if (isParkCode) {
            this.displayLine(escCommand,acontext.getString(R.string.parking_berth_number),data.optString("spaceCode", ""))
        }
        this.displayLine(escCommand,acontext.getString(R.string.toll_collector),data.optString("tollmanId", ""))
        val isOweTotal = data.optBoolean("isOweTotal", false)
        val isOweNum = data.optBoolean("isOweNum", false)

        // Builds the arrears text from up to two parts. For example, ownTotal "3" gives "3" plus
        // the count unit, and ownNum "20" then appends the total prefix, "20" and the currency
        // unit. If both flags are false, the string stays empty and the row is skipped.
        var str = ""
        if (isOweTotal) {
//            欠费统计
            str = str + data.optString("ownTotal", "") + acontext.getString(R.string.count_unit)
        }
        if (isOweNum) {

            str =
                str + acontext.getString(R.string.total_prefix) + data.optString("ownNum",
                    ""
                ) + acontext.getString(R.string.currency_unit)
        }
        if (!TextUtils.isEmpty(str)) {
            this.displayLine(escCommand,acontext.getString(R.string.arrears_statistics),str, isAllBold = true)
        }
        escCommand.addText("------------------------------\n\n")

        var isAddedImage = false
        var isNeedAddPayTips = false
        val qrCodeBase64 = data.optString("qrCodeBase64", "")
        if (!TextUtils.isEmpty(qrCodeBase64)) {
            val photo: Bitmap? = try {
                // Glide's blocking get means renderEsc has to run off the main thread. Any load or
                // decode failure is caught and leads to the printer-generated QR fallback below.
                if (qrCodeBase64.isEmpty()) null else Glide.with(acontext).asBitmap().load(qrCodeBase64).submit(400, 400).get()
            } catch (_: Exception) {
                null
            }
            if (photo != null) {
                escCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
                escCommand.drawImage(photo, 384)
                isNeedAddPayTips = true
                isAddedImage = true
            }
        }

        // Fall back to a printer-generated QR code when no image could be loaded
        val qrCode = data.optString("qrCodeLinkUrl", "")
        if (!isAddedImage && !TextUtils.isEmpty(qrCode)) {
            escCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            escCommand.addSelectErrorCorrectionLevelForQRCode(0x31.toByte())
            escCommand.addSelectSizeOfModuleForQRCode(0x06.toByte())
            // The link data is stored in the printer first, and addPrintQRCode then prints it.
            escCommand.addStoreQRCodeData(qrCode)
            escCommand.addPrintQRCode()
            isNeedAddPayTips = true
        }
        // The pay prompt and message follow whichever QR form was added; if neither was added,
        // they are omitted.
        if (isNeedAddPayTips) {
            escCommand.addText("\n")
            fontBold(escCommand, true)
            escCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            escCommand.addText(acontext.getString(R.string.scan_qrcode_to_pay))
            fontBold(escCommand, false)
            escCommand.addText(data.optString("message", "") + "\n")
            escCommand.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
            escCommand.addText("------------------------------\n")
        }
        escCommand.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        fontBold(escCommand, true)
        escCommand.addText(acontext.getString(R.string.warm_tips))
        fontBold(escCommand, false)
        escCommand.addText(data.optString("warmTip", "") + "\n")

        escCommand.addPrintAndLineFeed()
        escCommand.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT)
        fontBold(escCommand, true)
        escCommand.addText(data.optString("parkName", "") + "\n")
        fontBold(escCommand, false)

        escCommand.addPrintAndLineFeed()
        escCommand.addPrintAndLineFeed()
        escCommand.addPrintAndLineFeed()
        // Three line feeds advance the paper before the cut.
        escCommand.addCutPaper()
        return escCommand
    }

    /**
     * Switches printer emphasis on or off. Callers pair each on with an off, so later text is not
     * left bold.
     */
    private fun fontBold(esc: EscCommand,boolean: Boolean = true){
        esc.addTurnEmphasizedModeOnOrOff(if(boolean) EscCommand.ENABLE.ON else EscCommand.ENABLE.OFF)
    }

    /**
     * Prints a bold title with a full-width colon, then the value, which stays in normal weight
     * unless isAllBold keeps it bold. With isEnd false, no newline is added, so the next call
     * continues the same line.
     */
    private fun displayLine(esc:EscCommand, title: String, value: String, isEnd: Boolean = true, isAllBold: Boolean = false){
        fontBold(esc, true)
        esc.addText( "$title：")
        if (!isAllBold) {
            fontBold(esc, false)
        }
        esc.addText(if (isEnd) value + "\n" else value)
        if (isAllBold) {
            fontBold(esc, false)
        }
    }
}
