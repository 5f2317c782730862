/*
 * Builds the panel once from its arguments. newInstance packs eight values into a Bundle, and
 * onCreateView reads them back by the same private keys to set the two switches, whether they
 * respond, the lock notice and the camera row. Nothing is written back, and no listener is
 * attached to the switches here.
 */
package t8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.databinding.FragmentLiveSettingsBinding

/**
 * The live room's settings panel: the chat and private-chat switches as the room holds them,
 * changeable only when settings are enabled, unlocked and the room is not restricted, and the
 * camera in use when the camera row is shown.
 */
class LiveSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val binding = FragmentLiveSettingsBinding.inflate(inflater, container, false)
        // All four flags must hold: option enabled, editable, setting enabled and not restricted.
        // For example, a room with every flag true but restricted set gives false, so both
        // switches are disabled.
        val editable = args.getBoolean(ARG_OPTION_ENABLED) && args.getBoolean(ARG_EDITABLE) &&
            args.getBoolean(ARG_SETTING_ENABLED) && !args.getBoolean(ARG_RESTRICTED)
        // The switches keep their on or off state even when disabled, so a locked panel still
        // shows the room's current settings.
        binding.switchLiveSettingsPrimary.isChecked = args.getBoolean(ARG_PRIMARY)
        binding.switchLiveSettingsSecondary.isChecked = args.getBoolean(ARG_SECONDARY)
        binding.switchLiveSettingsPrimary.isEnabled = editable
        binding.switchLiveSettingsSecondary.isEnabled = editable
        // The lock notice is the inverse of editable: it shows exactly when the switches are
        // disabled.
        binding.tvLiveSettingsLocked.visibility = if (editable) View.GONE else View.VISIBLE
        binding.tvLiveSettingsCamera.visibility = if (args.getBoolean(ARG_CAMERA_ROW)) View.VISIBLE else View.GONE
        // Only CAMERA_BACK picks the back-camera label; any other value, such as 0 or 2, shows the
        // front-camera label.
        binding.tvLiveSettingsCamera.text = getString(
            if (args.getInt(ARG_CAMERA_TYPE) == CAMERA_BACK) R.string.live_settings_back_camera
            else R.string.live_settings_front_camera
        )
        return binding.root
    }

    companion object {
        /** The camera type value of the back camera (0 is the front camera). */
        const val CAMERA_BACK = 1
        /**
         * The keys are private, so the arguments can only be built through newInstance.
         * requireArguments in onCreateView throws when the fragment was made without any.
         */
        private const val ARG_PRIMARY = "primary"
        private const val ARG_SECONDARY = "secondary"
        private const val ARG_OPTION_ENABLED = "option_enabled"
        private const val ARG_CAMERA_ROW = "camera_row"
        private const val ARG_EDITABLE = "editable"
        private const val ARG_SETTING_ENABLED = "setting_enabled"
        private const val ARG_CAMERA_TYPE = "camera_type"
        private const val ARG_RESTRICTED = "restricted"

        @JvmStatic
        fun newInstance(
            isPrimaryToggleOn: Boolean,
            isSecondaryToggleOn: Boolean,
            isOptionEnabled: Boolean,
            showCameraRow: Boolean,
            isEditable: Boolean,
            isSettingEnabled: Boolean,
            cameraType: Int,
            isRestrictedMode: Boolean
        ) = LiveSettingsFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_PRIMARY, isPrimaryToggleOn)
                putBoolean(ARG_SECONDARY, isSecondaryToggleOn)
                putBoolean(ARG_OPTION_ENABLED, isOptionEnabled)
                putBoolean(ARG_CAMERA_ROW, showCameraRow)
                putBoolean(ARG_EDITABLE, isEditable)
                putBoolean(ARG_SETTING_ENABLED, isSettingEnabled)
                putInt(ARG_CAMERA_TYPE, cameraType)
                putBoolean(ARG_RESTRICTED, isRestrictedMode)
            }
        }
    }
}
