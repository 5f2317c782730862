/*
 * Shows one image full-screen, loaded by ImageLoader from the USER_PROFILE_IMAGE extra, with the
 * USER_NAME extra as the activity title.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import co.valmera.app.databinding.ActivityProfilePictureViewingBinding
import co.valmera.app.ui.base.BaseActivity
import utils.ImageLoader

/** A user's photo at full size, the user's name as the title. Extras USER_NAME, USER_PROFILE_IMAGE. */
class ProfilePictureViewingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityProfilePictureViewingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without the USER_NAME extra the title is null.
        title = intent.getStringExtra("USER_NAME")
        ImageLoader.loadImage(binding.profileImage, intent.getStringExtra("USER_PROFILE_IMAGE"))
    }
}
