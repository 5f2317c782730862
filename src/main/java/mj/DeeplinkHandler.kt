/*
 * Turns a deeplink model into an Intent and starts it. getDeeplinkIntent is the one routing table:
 * it matches the model's screen string and copies its params into extras. launchDeeplink also
 * posts the model on the application's deeplink bus before opening. Unknown or null screens fall
 * to the splash screen. Params are parsed leniently, so a course id of "abc" becomes -1, and a
 * video flag other than "true" in any case is false. The nested DeeplinkLauncher holds alternate
 * entry points that lead to the same few methods, plus two that open a raw url through a view
 * intent.
 */
package mj

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.base.BottomSheetBaseActivity
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity
import events.DeeplinkEvent
import utils.AppConstants

/** Opens the app's deeplinks: a screen name with its parameters, or a help video's link. */
object DeeplinkHandler {
    /** Hands the deeplink to the app's deeplink bus, where the open screen tracks it, and opens the screen it names. */
    @JvmStatic
    fun launchDeeplink(context: Context, deeplinkModel: DeeplinkModel?, userType: Int?) {
        // A null model does nothing: no event and no screen.
        deeplinkModel ?: return
        (context.applicationContext as ValmeraApplication).getDeeplinkBus().send(DeeplinkEvent(deeplinkModel))
        // The bus gets the event before the screen starts.
        openDeeplink(context, deeplinkModel, userType)
    }

    /** Opens the screen the deeplink names. */
    @JvmStatic
    fun openDeeplink(context: Context, deeplinkModel: DeeplinkModel, userType: Int?) {
        // Routing reads the user type from the stored data itself where it matters, as in the
        // batch details case.
        context.startActivity(getDeeplinkIntent(context, deeplinkModel))
    }

    /**
     * Entry points for callers that hold a possibly null activity or only a url. Each checks for
     * null, then calls the outer object's methods.
     */
    object DeeplinkLauncher {
        /** Opens the help video's link in the viewer the device has for it. */
        @JvmStatic
        fun launch(activity: Activity?, helpVideo: HelpVideoData?) {
            // No video or no url does nothing; a null activity likewise skips the start.
            val url = helpVideo?.url ?: return
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        // ---- tutor tools 2 ----
        @JvmStatic
        fun open(activity: Activity?, helpVideo: HelpVideoData?) = launch(activity, helpVideo)

        /** Opens a stored deeplink URL in whatever handles it. */
        @JvmStatic
        fun launch(url: String) {
            // Started from the application context, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required for startActivity to accept it.
            ValmeraApplication.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // ---- live classes ----
        @JvmStatic
        fun handleDeeplink(activity: Activity?, deeplinkModel: DeeplinkModel?, userType: Int?) = launch(activity, deeplinkModel, userType)

        // ---- free resources ----
        /** Opens a deeplink from a screen, as launchDeeplink does. */
        @JvmStatic
        fun launch(activity: Activity?, deeplinkModel: DeeplinkModel?, userType: Int?) {
            // A null activity stops here, before the bus is told.
            activity ?: return
            launchDeeplink(activity, deeplinkModel, userType)
        }

        // ---- live room ----
        @JvmStatic
        fun getDeeplinkIntent(context: Context, deeplinkModel: DeeplinkModel): Intent = DeeplinkHandler.getDeeplinkIntent(context, deeplinkModel)

        /**
         * Forwards to the outer launchDeeplink, so it also posts the bus event.
         */
        @JvmStatic
        fun launchDeeplink(context: Context, deeplinkModel: DeeplinkModel?, userType: Int?) = DeeplinkHandler.launchDeeplink(context, deeplinkModel, userType)
    }

    // ---- course store ----
    /** Opens the screen the deeplink names from a screen. */
    @JvmStatic
    fun launch(activity: Activity, deeplinkModel: DeeplinkModel) {
        // Goes straight to openDeeplink, so no bus event is sent.
        openDeeplink(activity, deeplinkModel, null)
    }

    // ---- full-screen promo ----
    /** The screen a deeplink names; a screen with no route here opens the app's start. */
    @JvmStatic
    fun getDeeplinkIntent(context: Context, deeplinkModel: DeeplinkModel): Intent = when (deeplinkModel.screen) {
        // ---- student batch details ----
        "SCREEN_BATCH_DETAILS" -> if (ValmeraApplication.getInstance().getApplicationComponent().dataManager().getUserType()
            in listOf(AppConstants.UserType2.STUDENT.value, AppConstants.UserType2.PARENT.value))
            // Students and parents get the student batch screen with the code, the tab and the
            // third param. Any other stored user type, such as a tutor, gets the tutor screen with
            // only the batch code.
            Intent(context, StudentBatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", deeplinkModel.paramOne)
                .putExtra("param_open_tab", deeplinkModel.paramTwo).putExtra("PARAM_THREE", deeplinkModel.paramThree)
        else Intent(context, BatchDetailsActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", deeplinkModel.paramOne)
        // ---- tutor tools ----
        "SCREEN_MARKETING_COLLATERAL" -> Intent(context, MarketingCollateralActivity::class.java)
            .putExtra("PARAM_CATEGORY_INFO", deeplinkModel.paramOne)
        // ---- chat list ----
        "SCREEN_SELECT_RECIPIENT" -> Intent(context, co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity::class.java)
            .putExtra("extra_type", deeplinkModel.paramOne)
        "SCREEN_STUDENT_GROUPS" -> Intent(context, co.valmera.app.ui.tutor.home.chatslist.StudentGroupsActivity::class.java)
        // ---- course store ----
        "COURSE_DETAILS" -> Intent(context, co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity::class.java)
            .putExtra("PARAM_COURSE_ID", deeplinkModel.paramOne?.toIntOrNull() ?: -1)
        // ---- live room: back into the session (rejoin from the end screen) ----
        "OPEN_VIDU_SCHEDULED" -> LiveSessionActivity.createIntent(context,
            ValmeraApplication.getInstance().getApplicationComponent().dataManager().getUserType() == AppConstants.UserType2.TUTOR.value,
            deeplinkModel.paramTwo.orEmpty(), true, whoCalledMe = deeplinkModel.screen.orEmpty(), isAgora = deeplinkModel.paramSix?.toIntOrNull(),
            paramList = deeplinkModel.paramList, screenType = deeplinkModel.screen, shouldUseNewServices = false)
        // ---- players and sheets ----
        "UTIL_VIDEO" -> YTPlayerActivity.createIntent(context, deeplinkModel.paramTwo == ContentHelper.ResourceContentType.YOUTUBE_HTML.type,
            deeplinkModel.paramThree.toBoolean(), deeplinkModel.paramOne, null, null, null, null)
        "UTIL_BROWSER" -> Intent(context, BottomSheetBaseActivity::class.java).putExtra("DEEPLINK_MODEL", deeplinkModel)
        "UTIL_LOGIN_REGISTRATION" -> Intent(context, LoginBottomSheetActivity::class.java).putExtra("DEEPLINK_MODEL", deeplinkModel)
        "SCREEN_CHATS" -> Intent(context, LoginLandingActivity::class.java).putExtra("PARAM_TAB_NAME", AppConstants.ChatTabType.CHATS.getValue())
        else -> Intent(context, KSplashActivity::class.java)
    }
}
