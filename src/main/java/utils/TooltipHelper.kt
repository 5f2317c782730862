/*
 * Builds an info balloon without showing it. The balloon is 80% of the screen wide, with
 * start-aligned white text on a dark grey background. Its arrow sits on top, aligned to the
 * anchor, and it fades in and out.
 */
package utils

import android.content.Context
import android.view.Gravity
import co.valmera.app.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

/** The app's info tooltip: the text in a dark balloon pointing up at what it explains. */
object TooltipHelper {
    fun createTooltip(context: Context, text: String): Balloon = Balloon.Builder(context).apply {
        setWidthRatio(0.8f)
        setCornerRadius(8f)
        setText(text)
        setTextSize(14f)
        setPaddingVertical(12)
        setPaddingHorizontal(16)
        // ALIGN_ANCHOR places the arrow by the anchor's position rather than fixing it in the
        // middle of the balloon.
        setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
        setIsVisibleArrow(true)
        setTextGravity(Gravity.START)
        setArrowOrientation(ArrowOrientation.TOP)
        setBackgroundColorResource(R.color.gray_deep_dark)
        setTextColorResource(R.color.white)
        setBalloonAnimation(BalloonAnimation.FADE)
    }.build()
}
