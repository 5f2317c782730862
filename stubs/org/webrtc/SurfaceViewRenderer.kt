// Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc, not served here): a view that draws the
// last frame a track gave it, scaled by its scaling type and mirrored when asked. Like the real one
// it draws nothing before init() or after release().
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/**
 * A plain View drawing bitmaps here, where WebRTC's renderer is a SurfaceView that draws through
 * EGL on its own render thread.
 */
class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), VideoSink {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var initialised = false
    private var events: RendererCommon.RendererEvents? = null
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var mirror = false
    private var bitmap: Bitmap? = null
    private var frameRotation = 0
    private var firstFrameRendered = false

    /** The EGL context it was initialised with, or null before init() and after release(). */
    var sharedContext: EglBase.Context? = null
        private set

    /** How many frames it has drawn since init(). */
    var framesRendered = 0
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        this.sharedContext = sharedContext
        events = rendererEvents
        initialised = true
        firstFrameRendered = false
        framesRendered = 0
    }

    fun release() {
        initialised = false
        events = null
        sharedContext = null
        clearImage()
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        requestLayout()
        invalidate()
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
        invalidate()
    }

    /**
     * Ignored here; WebRTC's renderer uses it to let the surface scale frames in hardware.
     */
    fun setEnableHardwareScaler(enabled: Boolean) {}

    /** Drops the frame on screen. */
    fun clearImage() {
        mainHandler.post {
            bitmap = null
            invalidate()
        }
    }

    override fun onFrame(frame: VideoFrame) {
        if (!initialised) return
        mainHandler.post {
            if (!initialised) return@post
            val old = bitmap
            val sizeChanged = old == null || old.width != frame.width || old.height != frame.height ||
                frameRotation != frame.rotation
            bitmap = Bitmap.createBitmap(frame.pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888)
            frameRotation = frame.rotation
            framesRendered++
            if (!firstFrameRendered) {
                firstFrameRendered = true
                events?.onFirstFrameRendered()
            }
            if (sizeChanged) events?.onFrameResolutionChanged(frame.width, frame.height, frame.rotation)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = bitmap ?: return
        if (width == 0 || height == 0) return
        val rotated = frameRotation % 180 != 0
        val frameW = (if (rotated) frame.height else frame.width).toFloat()
        val frameH = (if (rotated) frame.width else frame.height).toFloat()
        val fit = minOf(width / frameW, height / frameH)
        val fill = maxOf(width / frameW, height / frameH)
        val scale = when (scalingType) {
            RendererCommon.ScalingType.SCALE_ASPECT_FIT -> fit
            RendererCommon.ScalingType.SCALE_ASPECT_FILL -> fill
            // Balanced takes the mean of fit and fill here, while WebRTC's balanced scaling keeps
            // at least a set fraction of the frame visible.
            RendererCommon.ScalingType.SCALE_ASPECT_BALANCED -> (fit + fill) / 2
        }
        val matrix = Matrix()
        matrix.postTranslate(-frame.width / 2f, -frame.height / 2f)
        matrix.postRotate(frameRotation.toFloat())
        matrix.postScale(if (mirror) -scale else scale, scale)
        matrix.postTranslate(width / 2f, height / 2f)
        canvas.save()
        canvas.clipRect(0, 0, width, height)
        canvas.drawBitmap(frame, matrix, paint)
        canvas.restore()
    }
}
