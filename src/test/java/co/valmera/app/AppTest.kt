package co.valmera.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.OtpVerificationFragment
import co.valmera.app.ui.common.loginV2.OtpViewModel
import co.valmera.app.ui.common.splash.KSplashActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import d9.ResourceStatus
import java.net.HttpURLConnection
import java.net.URL
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import services.AppServices
import utils.AppConstants

/**
 * Base of the app's tests: the server stand-in on a free loopback port, the environment settings
 * pointed at it, and helpers to start screens as Android does and wait for their work.
 */
private val SnackbarManager = Class.forName("com.google.android.material.snackbar.SnackbarManager")

abstract class AppTest {
    lateinit var server: StandInServer
    val app: ValmeraApplication get() = RuntimeEnvironment.getApplication() as ValmeraApplication
    val component get() = app.getApplicationComponent()
    val dataManager get() = component.dataManager()

    @Before
    fun startServer() {
        server = StandInServer.start()
        // a device's own id, as a phone has one
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val environment = component.environmentManager()
        environment.setEnvConfig(environment.getEnvConfig().copy(baseUrl = server.baseUrl()))
        // the snackbar queue is process-wide: one an earlier test left showing would hold back this test's
        SnackbarManager.getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
    }

    /** The screens this test started; they close at its end, so none acts on the next test's room or server. */
    private val started = ArrayList<ActivityController<*>>()

    @After
    fun stopServer() {
        started.forEach { it.close() }
        // The live room is one per process: the next test joins afresh.
        AppServices.getInstance().leaveRoom()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** Signs a seed user in as a verified login leaves the session. */
    fun signIn(userId: Int, token: String? = null) {
        val tokens = server.session(userId)
        dataManager.setAccessToken(token ?: tokens.get("token").asString)
        dataManager.setRefreshToken(tokens.get("refreshToken").asString)
        dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
        dataManager.setUserId(userId)
        dataManager.setUserType(server.user(userId).get("type").asInt)
    }

    /** Starts the screen an intent names, through its whole start-up. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().also { started.add(it) }.get()
    }

    fun <T : Activity> launch(type: Class<T>): T = launch(Intent(app, type))

    /** The screen made again from its saved state, as after a rotation, with what that posted done. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(screen: T): T =
        (started.first { it.get() === screen }.recreate().get() as T).also { shadowOf(Looper.getMainLooper()).idle() }

    /** The launcher activity of the manifest, started as the home screen starts it. */
    fun <T : Activity> launchApp(): T = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Allows what the live room and its preview ask for, as a person taps Allow. */
    fun grantRoomPermissions() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)

    /** Taps OK on the screen's permission prompt, then answers the request it makes with [result] for each permission. */
    fun answerPermissionPrompt(screen: Activity, result: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
            Thread.sleep(20)
        }
    }

    /**
     * From the launcher to the sign-in sheet's OTP page for a contact, once the page holds the server's
     * answer to its code request (the session the code is verified in, or else the given status).
     */
    fun openOtpPage(contact: String, status: ResourceStatus = ResourceStatus.SUCCESS): LoginBottomSheetActivity {
        val sheet = launch<LoginBottomSheetActivity>(nextStarted(launchApp<KSplashActivity>())!!)
        waitUntil { sheet.findViewById<EditText>(R.id.et_credential) != null }
        sheet.findViewById<EditText>(R.id.et_credential)!!.setText(contact)
        sheet.findViewById<View>(R.id.bt_continue)!!.performClick()
        val page = sheet.supportFragmentManager.fragments.filterIsInstance<OtpVerificationFragment>().single()
        waitUntil { ViewModelProvider(page)[OtpViewModel::class.java].getGenerateOtpResponse().value?.status == status }
        return sheet
    }

    fun typeOtp(sheet: LoginBottomSheetActivity, otp: String) {
        sheet.findViewById<EditText>(R.id.et_otp)!!.setText(otp)
        sheet.findViewById<View>(R.id.ll_verify_otp)!!.performClick()
    }

    /** The next screen the activity started, or null. */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** A user's own call to the server, with that user's sign-in: the answer's data. */
    fun post(userId: Int, path: String, body: Any): JsonObject {
        val http = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Authorization", server.session(userId).get("token").asString)
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        return JsonParser.parseString(http.inputStream.bufferedReader().readText()).asJsonObject.getAsJsonObject("data")
    }

    /** A second person's phone in the live room of session 401, with the token the server gives that user; then [onJoin]. */
    fun joinRoom(userId: Int, name: String, onJoin: (HMSSDK) -> Unit): HMSSDK {
        val sdk = HMSSDK.Builder(app).build()
        sdk.join(HMSConfig(name, post(userId, "live-sessions/401/join", JsonObject()).get("token").asString), object : HMSUpdateListener {
            override fun onJoin(room: HMSRoom) = onJoin(sdk)
            override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
            override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {}
            override fun onMessageReceived(message: HMSMessage) {}
            override fun onError(error: HMSException) {}
        })
        return sdk
    }

    fun requests(path: String) = synchronized(server) { server.received.count { it.get("path").asString == path } }
}
