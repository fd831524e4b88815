/*
 * Turns a fishing-ground fee JSON object into an ESC/POS command list, with Chinese labels written
 * directly in the code. Missing keys print as empty text. renderEsc appends, in order: the title,
 * the entry details, the amounts, an optional base64 QR image with a scan caption, the tips, the
 * venue name, an optional printer-native QR code from a URL, and a cut. Unlike the parking
 * receipt, both QR codes can appear on the same ticket. An empty JSON object produces only a test
 * banner.
 */
package com.android.common.printing

import android.graphics.Bitmap
import android.text.TextUtils
import com.android.common.utils.acontext
import com.bumptech.glide.Glide
import com.gprinter.command.EscCommand
import org.json.JSONObject

/**
 * 标准钓场收费凭证小票渲染器
 */
class StandardTicketRenderer : PrintLayoutRenderer {
    override val layoutName: String = "standard"

    override fun renderEsc(data: JSONObject): EscCommand {
        val cmd = EscCommand()
        cmd.addInitializePrinter()

        // With no keys, only the test line is emitted and the method returns before any feed or
        // cut.
        if (data.length() == 0) {
            // 空数据测试
            cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            cmd.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2)
            cmd.addText("蓝牙打印机模块测试\n")
            return cmd
        }

        // 双倍字号打印标题
        cmd.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2)
        // Emphasis stays on until the explicit OFF after the title, so these calls must stay
        // paired.
        cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
        cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        cmd.addText("钓场收费凭证\n")
        cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
        cmd.addPrintAndLineFeed()

        // 回到默认字号打印明细
        cmd.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1)
        cmd.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        
        val parkMode = data.optString("parkMode", "")
        // optString converts non-string values, so a JSON number 0 also yields "0" and shows the
        // number line. Any other value, or a missing key, skips it.
        if (parkMode == "0") {
            displayLine(cmd, "编号", data.optString("fishingNumberText", ""))
        }
        displayLine(cmd, "手机号", data.optString("carNo", ""))
        displayLine(cmd, "开钓时间", data.optString("inTime", ""))
        displayLine(cmd, "结束时间", data.optString("endTime", ""))
        // Passing false for isEnd leaves no newline after the ticket category, so the spot number
        // line, with its leading space, prints on the same line.
        displayLine(cmd, "钓票类别", data.optString("carType", ""), false)
        displayLine(cmd, " 钓位号", data.optString("spaceCode", ""))

        cmd.addText("------------------------------\n\n")

        displayLine(cmd, "应收金额", data.optString("totalFee", ""))
        // In the same way, the discount line follows the top-up amount on one line.
        displayLine(cmd, "补费金额", data.optString("supplement", ""), false)
        displayLine(cmd, "优惠金额", data.optString("freeMoney", ""))

        cmd.addText("------------------------------\n")
        // Payable amount is the only line whose value is also bold.
        displayLine(cmd, "应付金额", data.optString("needPay", ""), true, true)
        displayLine(cmd, "会员充值余额", data.optString("balance", ""))
        cmd.addText("------------------------------\n")

        val qrCodeBase64 = data.optString("qrCodeBase64", "")
        // The image, caption, message and separator form one block. If the load fails, the whole
        // block is left out.
        if (!TextUtils.isEmpty(qrCodeBase64)) {
            var bitmap: Bitmap? = null
            try {
                if (qrCodeBase64.isNotEmpty()) {
                    // submit(240, 240).get() blocks until Glide has decoded the image. A failure
                    // is swallowed, leaving bitmap null.
                    bitmap = Glide.with(acontext)
                        .asBitmap()
                        .load(qrCodeBase64)
                        .submit(240, 240)
                        .get()
                }
            } catch (e: Exception) {
                // Bitmap 加载失败，跳过打印
            }
            if (bitmap != null) {
                cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
                cmd.drawImage(bitmap, 384)
                cmd.addText("\n")
                cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
                cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
                cmd.addText("请扫描上方二维码支付\n")
                cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
                cmd.addText("${data.optString("message", "")}\n")
                cmd.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
                cmd.addText("------------------------------\n")
            }
        }

        cmd.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
        cmd.addText("温馨提示\n")
        cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
        cmd.addText("${data.optString("warmTip", "")}\n")

        cmd.addPrintAndLineFeed()

        cmd.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT)
        cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
        cmd.addText("${data.optString("parkName", "")}\n")
        cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
        
        cmd.addPrintAndLineFeed()

        // This code does not depend on the base64 image above, so a ticket carrying both keys
        // prints two codes. This one sits after the venue name and uses module size 2.
        val qrCodeLinkUrl = data.optString("qrCodeLinkUrl", "")
        if (!TextUtils.isEmpty(qrCodeLinkUrl)) {
            cmd.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            cmd.addSelectErrorCorrectionLevelForQRCode(0x31) // 修正等级
            cmd.addSelectSizeOfModuleForQRCode(2) // 单元格尺寸
            cmd.addStoreQRCodeData(qrCodeLinkUrl)
            cmd.addPrintQRCode()
        }

        cmd.addPrintAndLineFeed()
        cmd.addPrintAndLineFeed()
        cmd.addPrintAndLineFeed()

        cmd.addCutPaper()

        return cmd
    }

    /**
     * The method always leaves emphasis off: either after the title, or after the value when
     * isAllBold is true. Passing false for isEnd makes the next line continue on this one.
     */
    private fun displayLine(cmd: EscCommand, title: String, value: String, isEnd: Boolean = true, isAllBold: Boolean = false) {
        cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
        cmd.addText("$title：")
        if (!isAllBold) {
            cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
        }
        cmd.addText(if (isEnd) "$value\n" else value)
        if (isAllBold) {
            cmd.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
        }
    }
}
