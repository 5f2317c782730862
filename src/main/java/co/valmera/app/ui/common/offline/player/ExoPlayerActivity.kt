package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.lifecycle.Observer
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.internal.FunctionAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import dialogs.AlertDialog2
import dialogs.ConfirmDialog
import utils.HarmfulAppsChecker
import listeners.ConfirmDialogListener

internal class RetryNetworkDialogListener(
    private val dialog: ConfirmDialog,
    private val activity: ExoPlayerActivity,
) : ConfirmDialogListener {
    override fun onConfirm() {
        // The dialog stays open while offline so the user can retry after reconnecting.
        if (activity.isNetworkConnected()) {
            dialog.dismiss()
            // Reloads the same item; null url or license values are passed through as they are.
            activity.viewModel.loadVideo(activity.contentItem?.url, activity.contentItem?.licenseUrl)
        } else {
            activity.showToast(activity.getString(R.string.no_network_connectivity))
        }
    }

    /**
     * Cancelling retry leaves the player entirely.
     */
    override fun onCancel() {
        dialog.dismiss()
        activity.exitPlayer()
    }
}

/**
 * Chains a second rotation after the first one ends, then restores the image when that rotation
 * finishes.
 */
internal class RotateAnimationListener(
    private val fromDegrees: Float,
    private val toDegrees: Float,
    private val duration: Long,
    private val view: ImageView?,
    private val resId: Int,
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) = Unit
    override fun onAnimationEnd(animation: Animation?) {
        val rotation = RotateAnimation(
            fromDegrees, toDegrees,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        rotation.duration = duration
        // Keeps the final angle after the animation instead of snapping back.
        rotation.fillAfter = true
        rotation.interpolator = AccelerateInterpolator()
        // The image reset runs only after this second rotation ends.
        rotation.setAnimationListener(ImageResourceResetListener(view, resId))
        // A null view means nothing runs and the image is never reset.
        view?.startAnimation(rotation)
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}

internal class ImageResourceResetListener(
    private val view: ImageView?,
    private val resId: Int
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) = Unit

    override fun onAnimationEnd(animation: Animation?) {
        view?.setImageResource(resId)
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}

internal class HarmfulPackageListToken : ot.a_2<ArrayList<String>>()

/**
 * Adapts a plain Kotlin function to a LiveData Observer, forwarding every emitted value unchanged.
 */
internal class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Two observers are equal when both wrap the same function, so removing or re-adding an
     * observer built from the same lambda matches the existing registration.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * Hash comes from the wrapped function to stay consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}

internal class DialogDismissListener(
    private val dialog: ConfirmDialog, private val activity: ExoPlayerActivity
) : ConfirmDialogListener {
    override fun onConfirm() {
        dialog.dismiss()
        activity.exitPlayer()
    }

    /**
     * Cancel leaves the dialog open and the player running.
     */
    override fun onCancel() {
    }
}

/**
 * Option callbacks are ignored; the dialog only informs.
 */
internal class NoOpPlayerListener : AlertDialog2.ConfirmDialogListener {
    override fun onOptionSelected(index: Int) {}
    override fun onOptionDismissed(index: Int) {}
}

internal class HarmfulAppsCallback(
    private val scope: CoroutineScope,
    private val activity: ExoPlayerActivity
) : HarmfulAppsChecker.Callback {
    companion object {
        /**
         * The button index is unused; any press dismisses and finishes.
         */
        fun dismissAndFinish(activity: ExoPlayerActivity, dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            activity.finish()
        }
    }

    override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
        // Skipped once the scope is cancelled, so no dialog is shown on a closed screen; an empty
        // list does nothing.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            FirebaseAnalytics.getInstance(activity).logEvent("recording", Bundle().apply {
                    // All package names go into one comma-separated event parameter.
                    putString("app_name", harmfulPackageNames.joinToString())
                })
            activity.reportHarmfulApps()

            // The dialog cannot be cancelled, so the only way out is OK, which closes the
            // activity.
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(separator = "\n"))
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { dialog, which ->
                    dismissAndFinish(activity, dialog, which)
                }.show()
        }
    }
}
