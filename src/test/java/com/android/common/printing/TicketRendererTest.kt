/*
 * Checks the ESC/POS bytes made by three PrintLayoutRenderer types, plus the fishing ticket
 * bitmap. Rendering runs on a worker thread and the bytes are decoded as GB18030. text() strips
 * the bold codes so label lines can be matched as plain substrings, while raw() keeps them to
 * check that the amount due is bold. Given "{}", every renderer emits only the same test banner. A
 * full ticket ends with the cut bytes, and its QR code prints either as a raster image or as a
 * linked QR symbol.
 */
package com.android.common.printing

import cn.evmeza.logpark.HomeHarness.waitFor
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TicketRendererTest {
    private val gb = charset("GB18030")
    private val img = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAAAAACMmsGiAAAAC0lEQVR4nGNgwAQAABQAAX3+Hu4AAAAASUVORK5CYII="
    private val url = "https://pay.example/q?id=1"
    private val raster = "\u001Dv0\u00000\u0000" // GS v 0, 48 bytes (384 dots) a row
    /**
     * The prefix of the QR module-size command with the given size, so qr(2) and qr(6) tell the
     * small and large QR codes apart.
     */
    private fun qr(module: Int) = "\u001D(k\u0003\u00001C${module.toChar()}"
    /**
     * The QR store-data prefix followed by the link, present only when the link QR prints.
     */
    private val store = "1P0$url"
    private val pay = "请扫描上方二维码支付\n"
    /**
     * Three line feeds and then the cut command. Full tickets end with these bytes, and the banner
     * alone does not.
     */
    private val cut = byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x01)

    /** The renderer's bytes, made off the main thread as the app does (Glide's get() refuses the main thread). */
    private fun bytes(r: PrintLayoutRenderer, json: String): ByteArray {
        var out: ByteArray? = null
        val t = Thread { out = r.renderEsc(JSONObject(json)).command.toByteArray() }.apply { start() }
        // Polls for up to 20000 ms. out!! throws if the render threw, because out is then never
        // set.
        waitFor(20000) { !t.isAlive }
        return out!!
    }

    private fun raw(r: PrintLayoutRenderer, json: String) = String(bytes(r, json), gb)

    /** The printed text with the bold on/off codes (ESC E n) taken out. */
    private fun text(r: PrintLayoutRenderer, json: String) = raw(r, json).replace(Regex("\u001BE[\u0000\u0001]"), "")

    /**
     * False when the array is shorter than the tail. Otherwise the last tail.size bytes are
     * compared.
     */
    private fun ByteArray.endsWith(tail: ByteArray) = size >= tail.size && copyOfRange(size - tail.size, size).contentEquals(tail)

    @Test
    fun standardFishingTicket() {
        val r = StandardTicketRenderer()
        // {} prints only the test banner, without a cut, in every renderer.
        val banner = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11) + "蓝牙打印机模块测试\n".toByteArray(gb)
        for (each in listOf(r, ParkingEntryTicketRenderer(), ParkingReceiptTicketRenderer())) assertArrayEquals(banner, bytes(each, "{}"))

        val json = """{"parkMode":"0","fishingNumberText":"N001","carNo":"13800000000","inTime":"08:00","endTime":"12:00",
            "carType":"路亚","spaceCode":"A8","totalFee":"30","supplement":"5","freeMoney":"3","needPay":"32","balance":"100",
            "warmTip":"注意安全","parkName":"东湖钓场","qrCodeBase64":"$img","qrCodeLinkUrl":"$url","message":"M1"}"""
        val b = bytes(r, json)
        val head = byteArrayOf(0x1B, 0x40, 0x1D, 0x21, 0x11, 0x1B, 0x45, 0x01, 0x1B, 0x61, 0x01) + "钓场收费凭证\n".toByteArray(gb) +
            byteArrayOf(0x1B, 0x45, 0x00, 0x0A, 0x1D, 0x21, 0x00, 0x1B, 0x61, 0x00)
        // The whole header must match byte for byte, from the title block through the reset to
        // normal size and left alignment.
        assertArrayEquals(head, b.copyOf(head.size))
        assertTrue(b.endsWith(cut))
        val t = text(r, json)
        for (line in listOf("编号：N001\n", "手机号：13800000000\n", "开钓时间：08:00\n", "结束时间：12:00\n", "钓票类别：路亚 钓位号：A8\n",
            "应收金额：30\n", "补费金额：5优惠金额：3\n", "会员充值余额：100\n", "温馨提示\n注意安全\n", "东湖钓场\n", pay + "M1\n")) {
            assertTrue(line, t.contains(line))
        }
        assertTrue(raw(r, json).contains("\u001BE\u0001应付金额：32\n\u001BE\u0000"))
        // The image and the small link QR (module 2) both print, the link after the park name.
        assertTrue(t.contains(raster) && t.indexOf(qr(2)) > t.indexOf("东湖钓场") && t.contains(store))

        val plain = text(r, """{"parkMode":"1","fishingNumberText":"N001","carNo":"139"}""")
        // parkMode "1" drops the number row, the image, the pay prompt and any QR code.
        assertFalse(plain.contains("编号") || plain.contains(raster) || plain.contains(pay) || plain.contains("\u001D(k"))
        assertTrue(plain.contains("手机号：139\n"))
    }

    @Test
    fun parkingEntryTicket() {
        val r = ParkingEntryTicketRenderer()
        val json = """{"isRoad":true,"roadName":"中山路","carNo":"京A12345","inTime":"08:00","carType":"小车","isParkCode":true,
            "spaceCode":"B12","tollmanId":"T9","isOweTotal":true,"ownTotal":"3","isOweNum":true,"ownNum":"45",
            "qrCodeBase64":"$img","qrCodeLinkUrl":"$url","message":"M","warmTip":"W","parkName":"P"}"""
        assertTrue(bytes(r, json).endsWith(cut))
        val t = text(r, json)
        // The space code joins the car-type line only when isParkCode is set. The arrears line
        // joins the count and sum because both isOweTotal and isOweNum are set.
        for (line in listOf("停车收费凭证\n", "停车路段：中山路\n", "车牌号：京A12345\n", "入场时间：08:00\n", "车辆类型：小车泊位号：B12\n",
            "收费员：T9\n", "欠费统计：3笔，共45元\n", pay + "M\n", "温馨提示：W\n", "P\n")) {
            assertTrue(line, t.contains(line))
        }
        // A loaded image wins over the link QR.
        assertTrue(t.contains(raster) && !t.contains(store))

        val lot = text(r, """{"carNo":"京B1","carType":"小车","spaceCode":"B12","ownTotal":"3","qrCodeLinkUrl":"$url","message":"M"}""")
        // Without isRoad, isParkCode or isOweTotal, those lines are left out.
        assertFalse(lot.contains("停车路段") || lot.contains("泊位号") || lot.contains("欠费统计") || lot.contains(raster))
        // With no image, the link prints as a module-6 QR, followed directly by the next QR
        // command.
        assertTrue(lot.contains("车辆类型：小车\n") && lot.contains(qr(6) + "\u001D(k") && lot.contains(store) && lot.contains(pay + "M\n"))
    }

    @Test
    fun parkingReceiptTicket() {
        val r = ParkingReceiptTicketRenderer()
        val json = """{"isRoad":true,"roadName":"R","carNo":"C","inTime":"I","outTime":"O","totalFee":"10","prepayBalance":"2",
            "freeMoney":"1","needPay":"7","tollmanId":"T","isOweNum":true,"ownNum":"45","qrCodeLinkUrl":"$url","message":"M"}"""
        assertTrue(bytes(r, json).endsWith(cut))
        val t = text(r, json)
        for (line in listOf("停车收费凭证\n", "停车路段：R\n", "车牌号：C\n", "入场时间：I\n", "出场时间：O\n", "计费金额：10\n",
            "预付金额：2\n", "优惠金额：1\n", "收费员：T\n", "欠费统计：，共45元\n", pay + "M\n")) {
            assertTrue(line, t.contains(line))
        }
        assertTrue(raw(r, json).contains("\u001BE\u0001应付金额：7\n\u001BE\u0000"))
        assertTrue(t.contains(qr(6)) && t.contains(store))

        // An image that fails to load and no link: no QR and no pay prompt.
        val bad = text(r, """{"carNo":"C","isOweTotal":true,"ownTotal":"3","ownNum":"45","qrCodeBase64":"file:///missing/qr.png"}""")
        assertFalse(bad.contains("停车路段") || bad.contains(raster) || bad.contains("\u001D(k") || bad.contains(pay))
        // isOweTotal without isOweNum prints only the count.
        assertTrue(bad.contains("欠费统计：3笔\n"))
    }

    @Test
    fun fishingTicketBitmap() {
        // Base fields with no parkMode and no image, used as the size baseline.
        val base = JSONObject("""{"carNo":"13800000000","inTime":"08:00","needPay":"32","parkName":"东湖钓场"}""")
        val plain = FishingTicketBitmapFactory.createHorizontalTicket(base)
        assertEquals(384, plain.width)
        assertTrue(plain.height > 0)
        // parkMode "0" adds the number row; a decodable qrCodeBase64 adds the 240-dot image and its caption.
        val numbered = FishingTicketBitmapFactory.createHorizontalTicket(JSONObject(base.toString()).put("parkMode", "0"))
        assertTrue(numbered.height > plain.height)
        val withQr = FishingTicketBitmapFactory.createHorizontalTicket(JSONObject(base.toString()).put("qrCodeBase64", img))
        assertEquals(384, withQr.width)
        // The height grows by at least the 240-dot image, plus its caption.
        assertTrue(withQr.height >= plain.height + 240)
    }
}
