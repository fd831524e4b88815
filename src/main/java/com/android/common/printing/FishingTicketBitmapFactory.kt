package com.android.common.printing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import com.android.common.R
import com.android.common.utils.acontext
import org.json.JSONObject

/**
 * 通用钓场垂钓票：整张小票画成一张 384 点宽（58mm 打印头）的图片。每行的字段横向排开，
 * 与文字小票里同一行打印的字段（钓票类别/钓位号、优惠/补缴金额）并排。
 */
object FishingTicketBitmapFactory {
    private const val WIDTH = 384
    private const val PAD = 8f

    /** One printed row: cells laid side by side, an image when bitmap is set, else (no cells) a divider. */
    private class Row(
        val cells: List<String>,
        val size: Float = 24f,
        val bold: Boolean = false,
        val align: Paint.Align = Paint.Align.LEFT,
        val bitmap: Bitmap? = null
    )

    fun createHorizontalTicket(data: JSONObject): Bitmap {
        fun label(id: Int) = acontext.getString(id).trim()
        fun labelledValue(id: Int, key: String) = "${label(id)}：${data.optString(key, "")}"
        val line = Row(emptyList(), size = 12f)
        val rows = mutableListOf(Row(listOf(label(R.string.fishing_receipt_title)), 36f, true, Paint.Align.CENTER), line)
        if (data.optString("parkMode", "") == "0") rows += Row(listOf(labelledValue(R.string.serial_number, "fishingNumberText")))
        rows += Row(listOf(labelledValue(R.string.phone_number, "carNo")))
        rows += Row(listOf(labelledValue(R.string.fishing_start_time, "inTime")))
        rows += Row(listOf(labelledValue(R.string.fishing_end_time, "endTime")))
        rows += Row(listOf(labelledValue(R.string.ticket_type, "carType"),
            labelledValue(R.string.fishing_spot_number, "spaceCode")))
        rows += line
        rows += Row(listOf(labelledValue(R.string.receivable_amount, "totalFee")))
        rows += Row(listOf(labelledValue(R.string.discount_amount, "freeMoney"),
            labelledValue(R.string.supplement_amount, "supplement")))
        rows += line
        rows += Row(listOf(labelledValue(R.string.payable_amount, "needPay")), bold = true)
        rows += Row(listOf(labelledValue(R.string.member_balance, "balance")))
        decodeDataUrl(data.optString("qrCodeBase64", ""))?.let {
            rows += Row(emptyList(), bitmap = Bitmap.createScaledBitmap(it, 240, 240, true))
            rows += Row(listOf(label(R.string.scan_qrcode_to_pay)), bold = true, align = Paint.Align.CENTER)
            rows += Row(listOf(data.optString("message", "")), align = Paint.Align.CENTER)
            rows += line
        }
        rows += Row(listOf(label(R.string.warm_tips)), bold = true)
        rows += Row(listOf(data.optString("warmTip", "")))
        rows += Row(listOf(data.optString("parkName", "")), bold = true, align = Paint.Align.RIGHT)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        // Long text wraps; each row's lines are measured first so the bitmap gets its exact height.
        val laid = rows.map { row ->
            paint.textSize = row.size
            val cellWidth = (WIDTH - 2 * PAD) / row.cells.size.coerceAtLeast(1)
            row to row.cells.map { wrap(it, paint, cellWidth) }
        }
        fun rowHeight(row: Row, cells: List<List<String>>) =
            row.bitmap?.height?.toFloat() ?: ((cells.maxOfOrNull { it.size } ?: 1) * row.size * 1.3f)
        val height = laid.sumOf { (row, cells) -> rowHeight(row, cells).toDouble() } + 2 * PAD
        val bitmap = Bitmap.createBitmap(WIDTH, Math.ceil(height).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var y = PAD
        for ((row, cells) in laid) {
            row.bitmap?.let { canvas.drawBitmap(it, (WIDTH - it.width) / 2f, y, null) }
            if (cells.isEmpty() && row.bitmap == null) {
                canvas.drawLine(PAD, y + row.size / 2, WIDTH - PAD, y + row.size / 2, paint)
            }
            paint.textSize = row.size
            paint.isFakeBoldText = row.bold
            paint.textAlign = row.align
            val cellWidth = (WIDTH - 2 * PAD) / cells.size.coerceAtLeast(1)
            val lineHeight = row.size * 1.3f
            cells.forEachIndexed { i, lines ->
                val x = PAD + cellWidth * i + when (row.align) {
                    Paint.Align.CENTER -> cellWidth / 2
                    Paint.Align.RIGHT -> cellWidth
                    else -> 0f
                }
                lines.forEachIndexed { n, text -> canvas.drawText(text, x, y + row.size + n * lineHeight, paint) }
            }
            y += rowHeight(row, cells)
        }
        return bitmap
    }

    private fun wrap(text: String, paint: Paint, width: Float): List<String> {
        val lines = mutableListOf<String>()
        var rest = text
        while (rest.isNotEmpty()) {
            val n = paint.breakText(rest, true, width, null).coerceAtLeast(1)
            lines += rest.substring(0, n)
            rest = rest.substring(n)
        }
        return lines.ifEmpty { listOf("") }
    }

    /** qrCodeBase64 as a data URL (or bare base64); null when it does not decode. */
    private fun decodeDataUrl(value: String): Bitmap? {
        if (value.isEmpty()) return null
        return try {
            val bytes = Base64.decode(value.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }
}
