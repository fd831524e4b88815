/*
 * Turns a parking-fee JSON object into an ESC/POS command list for a gprinter receipt printer.
 * Every field is read with optString or optBoolean, so a missing key prints as empty text or
 * counts as false. renderEsc appends commands in ticket order: the title, the detail lines, an
 * optional arrears line, at most one payment QR code, the tips, the car-park name and then a paper
 * cut. fontBold and displayLine only toggle emphasis and append text on the shared EscCommand. An
 * empty JSON object produces only a test banner.
 */
package com.android.common.printing

import android.graphics.Bitmap
import android.text.TextUtils
import com.android.common.R
import com.android.common.utils.acontext
import com.bumptech.glide.Glide
import com.gprinter.command.EscCommand
import org.json.JSONObject

/**
 * 停车费收据小票渲染器
 */
class ParkingReceiptTicketRenderer : PrintLayoutRenderer {
    override val layoutName: String = "parking_receipt"

    override fun renderEsc(data: JSONObject): EscCommand {
        val cmd = EscCommand()
        cmd.addInitializePrinter()

        // With no keys at all, only a double-size test line is emitted and the method returns
        // early, so no feed or cut command is added.
        if (data.length() == 0) {
            // 空数据测试
            cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            cmd.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2)
            cmd.addText("蓝牙打印机模块测试\n")
            return cmd
        }

        // Character size, emphasis and alignment set here stay in effect for all later text until
        // the command list changes them again.
        cmd.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2)
        fontBold(cmd)
        cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        cmd.addText(acontext.getString(R.string.parking_receipt_title))
        fontBold(cmd, false)
        cmd.addPrintAndLineFeed()

        // 回到默认字号打印明细
        cmd.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1)
        cmd.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        
        // The parking spot line appears only when isRoad is true; if the key is absent or false,
        // the line is skipped.
        if (data.optBoolean("isRoad", false)) {
            displayLine(cmd, acontext.getString(R.string.parking_spot), data.optString("roadName", ""))
        }
        displayLine(cmd, acontext.getString(R.string.license_plate), data.optString("carNo", ""))
        displayLine(cmd, acontext.getString(R.string.entry_time), data.optString("inTime", ""))
        displayLine(cmd, acontext.getString(R.string.exit_time), data.optString("outTime", ""))
        displayLine(cmd, acontext.getString(R.string.billing_amount), data.optString("totalFee", ""))
        displayLine(cmd, acontext.getString(R.string.prepaid_amount), data.optString("prepayBalance", ""))
        displayLine(cmd, acontext.getString(R.string.discount_amount), data.optString("freeMoney", ""))
        // Payable amount is the only detail line that prints both its title and its value in bold.
        displayLine(cmd, acontext.getString(R.string.payable_amount), data.optString("needPay", ""), true, true)

        displayLine(cmd, acontext.getString(R.string.toll_collector), data.optString("tollmanId", ""))

        // 处理欠费统计
        var arrearsStats = ""
        val isOweTotal = data.optBoolean("isOweTotal", false)
        val isOweNum = data.optBoolean("isOweNum", false)
        
        // Each flag appends its piece independently: with isOweTotal true and ownTotal "3", the
        // text becomes "3" followed by count_unit. With both flags true, the total_prefix, ownNum
        // and currency_unit piece is appended right after it. With both flags false, the string
        // stays empty and the arrears line is skipped.
        if (isOweTotal) {
            arrearsStats += "${data.optString("ownTotal", "")}${acontext.getString(R.string.count_unit)}"
        }
        if (isOweNum) {
            arrearsStats += "${acontext.getString(R.string.total_prefix)}${data.optString("ownNum", "")}${acontext.getString(R.string.currency_unit)}"
        }
        if (!TextUtils.isEmpty(arrearsStats)) {
            displayLine(cmd, acontext.getString(R.string.arrears_statistics), arrearsStats, isAllBold = true)
        }

        cmd.addText("------------------------------\n\n")

        // printQrDone makes the two QR sources exclusive: the URL code is printed only when no
        // base64 image was drawn, and the scan caption is printed only when one of the two was.
        var printQrDone = false
        
        // 1、优先尝试使用 qrCodeBase64 打印二维码
        val qrCodeBase64 = data.optString("qrCodeBase64", "")
        var bitmap: Bitmap? = null
        if (!TextUtils.isEmpty(qrCodeBase64)) {
            try {
                if (qrCodeBase64.isNotEmpty()) {
                    // submit(400, 400).get() blocks the calling thread until Glide has decoded the
                    // image. Any exception is swallowed, so bitmap stays null and control falls
                    // through to the URL fallback.
                    bitmap = Glide.with(acontext)
                        .asBitmap()
                        .load(qrCodeBase64)
                        .submit(400, 400)
                        .get()
                }
            } catch (e: Exception) {
                // ignore
            }
        }

        if (bitmap != null) {
            cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            // Centred by the preceding justification, with 384 passed as the drawing width.
            cmd.drawImage(bitmap, 384)
            printQrDone = true
        }

        // 2、如果未成功，尝试使用 qrCodeLinkUrl 原生打印
        val qrCodeLinkUrl = data.optString("qrCodeLinkUrl", "")
        if (!printQrDone && !TextUtils.isEmpty(qrCodeLinkUrl)) {
            cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            // The printer encodes qrCodeLinkUrl itself here with module size 6, so no bitmap has
            // to be loaded.
            cmd.addSelectErrorCorrectionLevelForQRCode(0x31)
            cmd.addSelectSizeOfModuleForQRCode(6)
            cmd.addStoreQRCodeData(qrCodeLinkUrl)
            cmd.addPrintQRCode()
            printQrDone = true
        }

        if (printQrDone) {
            cmd.addText("\n")
            fontBold(cmd)
            cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            cmd.addText(acontext.getString(R.string.scan_qrcode_to_pay))
            fontBold(cmd, false)
            cmd.addText("${data.optString("message", "")}\n")
            cmd.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
            cmd.addText("------------------------------\n")
        }

        // Alignment is reset to left here because the caption block, which also restores it, runs
        // only when a code was printed.
        cmd.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        fontBold(cmd)
        cmd.addText(acontext.getString(R.string.warm_tips))
        fontBold(cmd, false)
        cmd.addText("${data.optString("warmTip", "")}\n")

        cmd.addPrintAndLineFeed()

        cmd.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT)
        fontBold(cmd)
        cmd.addText("${data.optString("parkName", "")}\n")
        fontBold(cmd, false)
        
        // Three feeds add blank space after the car-park name before the cut command.
        cmd.addPrintAndLineFeed()
        cmd.addPrintAndLineFeed()
        cmd.addPrintAndLineFeed()

        cmd.addCutPaper()

        return cmd
    }

    /**
     * Emphasis is a printer mode rather than a property of one piece of text, so each call with
     * the default true needs a later call passing false, or the rest of the ticket stays bold.
     */
    private fun fontBold(cmd: EscCommand, isBold: Boolean = true) {
        cmd.addTurnEmphasizedModeOnOrOff(if (isBold) EscCommand.ENABLE.ON else EscCommand.ENABLE.OFF)
    }

    /**
     * 打印“标题：值”一行，标题加粗，isAllBold 时值也加粗
     */
    private fun displayLine(cmd: EscCommand, title: String, value: String, isEnd: Boolean = true, isAllBold: Boolean = false) {
        // Passing false for isEnd omits the newline, so the next text continues on the same line.
        // isAllBold keeps emphasis on through the value and turns it off afterwards, so in both
        // branches the method leaves emphasis off.
        fontBold(cmd)
        cmd.addText("$title：")
        if (!isAllBold) {
            fontBold(cmd, false)
        }
        cmd.addText(if (isEnd) "$value\n" else value)
        if (isAllBold) {
            fontBold(cmd, false)
        }
    }
}
