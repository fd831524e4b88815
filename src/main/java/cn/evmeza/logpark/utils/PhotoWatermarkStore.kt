/*
 * Keeps watermark text from the latest JSON metadata in a process-wide singleton and draws it onto
 * photos. update parses the JSON into three volatile fields, and apply reads them to draw up to
 * three lines in the bottom-left corner of a copy. The fields are read one by one, so a concurrent
 * update can produce a mix of old and new values.
 */
package cn.evmeza.logpark.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.json.JSONObject

/**
 * 拍照水印数据：解析 JSON 元数据后，叠加到照片左下角。
 */
object PhotoWatermarkStore {
    @Volatile private var parkName: String = ""
    @Volatile private var companyName: String = ""
    @Volatile private var captureTime: String = ""

    fun update(json: String) {
        try {
            // Blank input is treated as an empty object, which clears all three fields. Malformed
            // JSON goes to the catch and keeps the previous values.
            val meta = JSONObject(if (json.isBlank()) "{}" else json)
            parkName = meta.optString("parkName", "").trim()
            companyName = meta.optString("companyName", "").trim()
            captureTime = meta.optString("captureTime", "").trim()
        } catch (e: Exception) {
            AppLogger.w("PhotoWatermarkStore", "parse watermark meta failed: ${e.message}")
        }
    }

    fun apply(src: Bitmap?): Bitmap? {
        // A null or recycled bitmap is returned unchanged.
        if (src == null || src.isRecycled) return src
        val lines = listOf(parkName, companyName, captureTime).filter { it.isNotBlank() }
        if (lines.isEmpty()) return src
        // Drawing happens on a mutable copy, so the source is not changed. If the copy fails, the
        // original is returned without a watermark.
        val out = src.copy(Bitmap.Config.ARGB_8888, true) ?: return src
        val canvas = Canvas(out)
        // Text size is width/28, kept between 18 and 42. For example, width 1080 gives about 38.6,
        // width 4000 gives 42 and width 400 gives 18.
        val base = (out.width / 28f).coerceIn(18f, 42f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = base
            setShadowLayer(4f, 1f, 1f, Color.BLACK)
        }
        var y = out.height - 16f
        // Lines are drawn from the bottom upward, so they still read top to bottom in their
        // original order.
        lines.asReversed().forEach { line ->
            canvas.drawText(line, 16f, y, paint)
            y -= base + 8f
        }
        return out
    }
}
