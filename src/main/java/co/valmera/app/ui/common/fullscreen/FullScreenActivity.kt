/*
 * Shows a full-screen image described by a JSON deeplink in the PARAM_DEEP_LINK extra, and can
 * make that image open a second deeplink when tapped. onCreate parses the extra with Gson and
 * passes the model to showDeeplink. A missing extra or a failed parse leaves at once through
 * onBackPressed.
 */
package co.valmera.app.ui.common.fullscreen

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityFullScreenBinding
import mj.DeeplinkHandler
import utils.ImageLoader

class FullScreenActivity: BaseActivity() {

    private lateinit var binding: ActivityFullScreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFullScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.hasExtra("PARAM_DEEP_LINK")) {
            try {
                // A malformed JSON string makes Gson throw, and the catch then leaves the screen
                // the same way as a missing extra.
                val deeplinkModel = Gson().fromJson(
                    intent.getStringExtra("PARAM_DEEP_LINK"),
                    DeeplinkModel::class.java
                )
                showDeeplink(deeplinkModel)
            } catch (e: Exception) {
                onBackPressed()
            }
        } else {
            onBackPressed()
        }
    }

    private fun showDeeplink(intentDeeplinkModel: DeeplinkModel) {
        // The image source is the incoming paramOne, and the splash drawable is passed as
        // ImageLoader's third argument.
        ImageLoader.loadImage(
            binding.ivImage,
            intentDeeplinkModel.paramOne,
            R.drawable.splash_background
        )
        if (!TextUtils.isEmpty(intentDeeplinkModel.paramTwo)) {
            // paramTwo holds "screen[,paramOne[,paramTwo]]" of the deeplink opened on tap
            val mDeeplinkModel = DeeplinkModel()
            val paramSplit = intentDeeplinkModel.paramTwo?.split(",") ?: return
            // The piece count picks the fields: "quiz,42" sets screen "quiz" and paramOne "42". A
            // value that splits into four or more pieces returns before any listener is set, so
            // the image cannot be tapped.
            when (paramSplit.size) {
                1 -> {
                    mDeeplinkModel.screen = paramSplit[0]
                }

                2 -> {
                    mDeeplinkModel.screen = paramSplit[0]
                    mDeeplinkModel.paramOne = paramSplit[1]
                }

                3 -> {
                    mDeeplinkModel.screen = paramSplit[0]
                    mDeeplinkModel.paramOne = paramSplit[1]
                    mDeeplinkModel.paramTwo = paramSplit[2]
                }

                else -> return
            }

            binding.ivImage.setOnClickListener {
                // The tap only opens a deeplink when the split gave a non-empty screen.
                if (!TextUtils.isEmpty(mDeeplinkModel.screen)) {
                    startActivity(
                        DeeplinkHandler.getDeeplinkIntent(
                            this,
                            mDeeplinkModel
                        )
                    )
                }
            }
        }
    }

    override fun onBackPressed() {
        // isTaskRoot is true when no other activity of this task sits below this one, so the login
        // landing screen is started first and the task still shows something once this activity
        // finishes.
        if (isTaskRoot) {
            val intent = Intent(this, LoginLandingActivity::class.java)
            startActivity(intent)
        }
        super.onBackPressed()
    }

}
