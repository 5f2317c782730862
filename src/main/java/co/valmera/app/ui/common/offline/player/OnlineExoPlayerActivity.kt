package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import dialogs.AlertDialog2
import dialogs.ConfirmDialog
import utils.HarmfulAppsChecker
import listeners.ConfirmDialogListener

internal class OnlineDialogDismissListener(
    private val dialog: ConfirmDialog, private val activity: OnlineExoPlayerActivity
) : ConfirmDialogListener {
    override fun onConfirm() {
        dialog.dismiss()
        // Unlike the offline variant, confirm ends playback through finishPlayback.
        activity.finishPlayback()
    }

    /**
     * Cancel does nothing, so the dialog remains shown.
     */
    override fun onCancel() {
    }
}
/**
 * Both option callbacks are no-ops.
 */
internal class OnlineNoOpPlayerListener : AlertDialog2.ConfirmDialogListener {
    override fun onOptionSelected(index: Int) {}
    override fun onOptionDismissed(index: Int) {}
}
internal class OnlineHarmfulAppsCallback(
    private val scope: CoroutineScope,
    private val activity: OnlineExoPlayerActivity
) : HarmfulAppsChecker.Callback {
    companion object {
        fun dismissAndFinish(activity: OnlineExoPlayerActivity, dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            activity.finish()
        }
    }

    override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
        // Runs only while the scope is active and at least one package was reported; otherwise
        // only a verbose log is written.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            FirebaseAnalytics.getInstance(activity).logEvent("recording", Bundle().apply {
                    // Names are joined with commas into a single analytics parameter.
                    putString("app_name", harmfulPackageNames.joinToString())
                })
            activity.reportHarmfulApps()

            // Not cancellable, so playback ends only through OK, which finishes the activity.
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(separator = "\n"))
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { dialog, which ->
                    dismissAndFinish(activity, dialog, which)
                }.show()
        } else {
            Log.v(OnlineExoPlayerActivity::class.java.simpleName, "No harmful Package Found!")
        }
    }
}
internal class OnlineHarmfulPackageListToken : ot.a_2<ArrayList<String>>()
/**
 * After the first animation ends, rotates around the view centre, then restores resId when that
 * rotation ends.
 */
internal class OnlineRotateAnimationListener(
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
        // Holds the end angle once the rotation completes.
        rotation.fillAfter = true
        rotation.interpolator = AccelerateInterpolator()
        rotation.setAnimationListener(OnlineImageResourceResetListener(view, resId))
        // With a null view, neither the rotation nor the image reset happens.
        view?.startAnimation(rotation)
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}

internal class OnlineImageResourceResetListener(
    private val view: ImageView?,
    private val resId: Int
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) = Unit

    override fun onAnimationEnd(animation: Animation?) {
        view?.setImageResource(resId)
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}
