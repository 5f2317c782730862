/*
 * Hosts a BottomSheetFragment built from a DeeplinkModel in the intent extras. onCreate inflates
 * the layout, gets the view model and locks portrait on every API level except O, then hands off
 * to handleDeeplink. That method either finishes the activity or shows the sheet. Both the close
 * view and the sheet's onCloseSheet callback route through onBackPressed.
 */
package co.valmera.app.ui.base

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import bottomsheet.BottomSheetFragment
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.databinding.ActivityBottomSheetBaseBinding

class BottomSheetBaseActivity : BaseActivity(), BottomSheetFragment.BottomSheetListener {

    companion object {}

    lateinit var viewModel: BottomSheetViewModel
    lateinit var binding: ActivityBottomSheetBaseBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBottomSheetBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory).get(BottomSheetViewModel::class.java)
        // Android 8.0 (O) is the only version left with the default orientation.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        handleDeeplink()
        binding.closeView.setOnClickListener {
            onBackPressed()
        }
    }

    // Only the browser deeplink opens the sheet; anything else closes the activity.
    fun handleDeeplink() {
        @Suppress("DEPRECATION") val deeplinkModel =
            intent?.extras?.getParcelable<DeeplinkModel>("DEEPLINK_MODEL")
        // A missing model, a null screen or any other screen value all end here. For example, a
        // launch with no extras finishes at once.
        if (deeplinkModel?.screen == null || deeplinkModel.screen != "UTIL_BROWSER") {
            finish()
            return
        }
        // When the activity is recreated, the fragment manager restores a sheet it already shows
        // under this tag. This check stops a second copy from being added.
        if (supportFragmentManager.findFragmentByTag(BottomSheetFragment::class.java.name) != null) return
        BottomSheetFragment.newInstance(deeplinkModel)
            .show(supportFragmentManager, BottomSheetFragment::class.java.name)

    }

    /**
     * Closing from inside the sheet is treated the same as tapping the close view.
     */
    override fun onCloseSheet() {
        onBackPressed()
    }


}
