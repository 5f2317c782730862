// Stand-in for CameraX (androidx.camera, not served here): the process's camera, bound to one
// lifecycle at a time; a bound preview reports it is streaming to its surface provider.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<Preview>()

    /** The lens the bound previews show, or null when nothing is bound. */
    var lensFacing: Int? = null
        private set

    /**
     * The owner is ignored, so nothing unbinds when its lifecycle ends, as CameraX would do, and
     * no Camera is returned.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: Preview) {
        useCases.forEach {
            bound.add(it)
            it.surfaceProvider?.onStreaming(true)
        }
        lensFacing = selector.lensFacing
    }

    fun isBound(useCase: Preview) = useCase in bound

    fun unbindAll() {
        bound.forEach { it.surfaceProvider?.onStreaming(false) }
        bound.clear()
        lensFacing = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
