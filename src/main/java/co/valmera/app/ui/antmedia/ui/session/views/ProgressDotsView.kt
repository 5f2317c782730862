/*
 * Draws ten circles spaced evenly across the width: green up to the current level, light grey
 * after it. Setting a level redraws the view.
 */
package co.valmera.app.ui.antmedia.ui.session.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A row of dots lit up to a level (the mic's loudness); -1 lights none. */
class ProgressDotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var currentProgressDot = -1
        private set

    fun setCurrentProgressDot(dot: Int) {
        // A value above 9 is clamped to the last dot. A negative value is kept as it is, so any
        // value below 0 lights no dot.
        currentProgressDot = dot.coerceAtMost(DOTS - 1)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val step = width / DOTS.toFloat()
        // The radius is a third of the smaller of cell width and view height. For example, a view
        // 300 px wide and 20 px high gives a step of 30 and a radius of 20/3.
        val radius = minOf(step, height.toFloat()) / 3
        for (i in 0 until DOTS) {
            paint.color = if (i <= currentProgressDot) Color.GREEN else Color.LTGRAY
            canvas.drawCircle(step * i + step / 2, height / 2f, radius, paint)
        }
    }

    private companion object {
        const val DOTS = 10
    }
}
