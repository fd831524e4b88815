package cn.evmeza.logpark.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class FocuViewTest {
    @Test
    fun squareFrameWithFourCornerBrackets() {
        val view = FocuView(RuntimeEnvironment.getApplication())
        // Whatever the parent offers: 1080px screen less 50dp (150px) a side.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        assertEquals(780 to 780, view.measuredWidth to view.measuredHeight)
        view.layout(0, 0, 780, 780)
        val canvas = Canvas(Bitmap.createBitmap(780, 780, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val c = Shadow.extract<ShadowLegacyCanvas>(canvas)
        val lines = (0 until c.linePaintHistoryCount).map { c.getDrawnLine(it) }
        assertEquals(8, lines.size)
        // Two 20dp (60px) arms from each corner of the square, white.
        val corners = listOf(0f to 0f, 780f to 0f, 0f to 780f, 780f to 780f)
        assertEquals(corners.flatMap { listOf(it, it) }.sortedBy { it.first * 10000 + it.second }, lines.map { it.startX to it.startY }.sortedBy { it.first * 10000 + it.second })
        for (l in lines) {
            assertEquals(60f, abs(l.stopX - l.startX) + abs(l.stopY - l.startY), 0.01f)
            assertEquals(Color.WHITE, l.paint.color)
        }
    }
}
