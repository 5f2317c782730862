package co.valmera.app.ui.antmedia.ui.session.activities

import actions.SessionActions.ActionListener
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityLiveSessionBinding
import dialog.ConfirmDialogFragment
import events.LiveEntityEvent
import listener.ConfirmDialogListener
import mj.Logger
import player.LivePlayerListener
import utils.DeviceUtils
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, ActionListener {

    var isTutor: Boolean = false
    var binding: ActivityLiveSessionBinding? = null
    var batchCode: String = ""
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var canExit:Boolean=false


    fun showEndSessionDialog() {
        trackLiveClassEvent(
            "batch_live_class_end_click",
            "",
            batchCode
        )
        ConfirmDialogFragment.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            getString(R.string.are_you_sure_you_want_to_quit),
            if (isTutor) (getString(R.string.student_will_not_be_able_to_join_again)) else ""
        ).apply dialog@{
            this.setListener(object : ConfirmDialogListener {
                override fun onConfirm() {

                    this@LiveSessionActivity.prepareForSessionEnd()
                    mLiveSessionViewModel.apply {
                        getEndLiveClassData().observe(
                            this@LiveSessionActivity
                        ) {
                            // Dismissing a fragment dialog while the activity is finishing can
                            // fail, so the observer dismisses only while the activity is still
                            // alive.
                            if (!this@LiveSessionActivity.isFinishing) {
                                this@dialog.dismiss()
                            }
                        }
                        // Entity sessions post an event carrying the selected index instead of
                        // calling endSession directly.
                        if (isEntityLiveSession()) {
                            postLiveEntityEvent(
                                LiveEntityEvent(
                                    sessionParams.entityName,
                                    getLastSelectedIndex()
                                )

                            )
                        } else {
                            endSession(getLastSelectedIndex(), null, getPollResultCount())
                        }


                    }
                    // The dialog is dismissed here right after the end request is sent, without
                    // waiting for the observer above to fire.
                    this@dialog.dismiss()
                }

                override fun onCancel() {
                    // Cancelling turns speaker mode off before closing the dialog.
                    setSpeakerMode(false)
                    this@dialog.dismiss()
                }
            })
            show(
                supportFragmentManager,
                getString(R.string.exit)
            )
        }
    }

    override fun onBackPressed() {
        Logger.d("LiveSessionActivity", "onBackPressed: ")
        // While the overlay is shown, back closes it instead of leaving the session
        if (binding?.overlayView?.visibility == View.VISIBLE) {
            val isLandscape = DeviceUtils.isLandscape(resources)
            if (isLandscape) {
                if (getNetworkQualityDelegate().isAdded) {
                    hideSidePanel()
                }
                // In landscape, back clears the publishing flag and hides the side panel only
                // while the network quality view is added.
                mLiveSessionViewModel.isPublishing = false
            } else {
                hideSidePanel()
                // In portrait, back closes the side panel and restores the fit-screen layout.
                setFitScreenView()
            }
        } else
            if (!isTutor && canExit)
                super.onBackPressed()
            else
                showEndSessionDialog()
    }

}
