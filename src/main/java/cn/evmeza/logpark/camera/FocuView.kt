/*
 * Draws a square focus frame. Measurement ignores the parent and sizes the view to the screen
 * width minus 50 dp on each side. Drawing then strokes an L-shaped white bracket at each of the
 * four corners.
 */
package cn.evmeza.logpark.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.android.common.utils.DensityUtils

class FocuView : View {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : super(context, attrs, defStyleAttr)

    /**
     * The 15 px stroke is centred on each line, so along the view's edges about half of it falls
     * outside the canvas and is clipped.
     */
    private val paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 15f
        }
    }
    private val mPadding by lazy {
        DensityUtils.dp2px(50f)
    }

    /**
     * Arm length of each corner bracket, measured inward from the corner along both edges.
     */
    private var whItem = DensityUtils.dp2px(20f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // For example, if dp2px(50f) gives 150 on a 1080 px wide screen, the side is 1080 - 300 =
        // 780, so the view is 780 by 780.
        val width = (DensityUtils.getScreenWidth() - mPadding * 2).toInt()
        setMeasuredDimension(width, width)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.apply {
            // Each pair starts at a corner and runs whItem along both edges. The later pairs use
            // the measured width and height, so the brackets follow the view's size.
            drawLine(0f, 0f, whItem, 0f, paint)
            drawLine(0f, 0f, 0f, whItem, paint)

            drawLine(width.toFloat(), 0f, width - whItem, 0f, paint)
            drawLine(width.toFloat(), 0f, width.toFloat(), whItem, paint)

            drawLine(0f, height.toFloat(), 0f, height - whItem, paint)
            drawLine(0f, height.toFloat(), whItem, height.toFloat(), paint)

            drawLine(width.toFloat(), height.toFloat(), width.toFloat(), height - whItem, paint)
            drawLine(width.toFloat(), height.toFloat(), width - whItem, height.toFloat(), paint)
        }
    }
}
