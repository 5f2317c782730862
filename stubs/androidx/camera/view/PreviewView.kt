// Stand-in for CameraX's PreviewView (androidx.camera, not served here): grey while a preview
// streams into it, empty otherwise.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var isStreaming = false
        private set

    val surfaceProvider = Preview.SurfaceProvider { streaming ->
        isStreaming = streaming
        // No frames are ever drawn here, whereas CameraX's PreviewView shows the camera image.
        setBackgroundColor(if (streaming) Color.DKGRAY else Color.TRANSPARENT)
    }
}
