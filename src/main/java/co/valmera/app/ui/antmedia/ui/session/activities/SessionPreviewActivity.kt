/*
 * Runs the screen shown before joining a live session: it shows a CameraX preview, lets the user
 * switch camera and mic on or off, pick the camera facing and set private chat, then opens
 * LiveSessionActivity. onCreate copies intent extras into SessionPreviewViewModel and checks the
 * CAMERA and RECORD_AUDIO permissions; the preview starts at once if both are granted, or from
 * onPermissionResult after a grant. startPreview creates the camera provider future and the frame
 * pipeline. Audio frames then pass from FrameSource to FrameListener to FrameProcessor, and the
 * level is posted to the main-thread handler to draw the mic dots. cameraFacing and
 * cameraProviderFuture are shared by the camera toggle, the facing spinner and bindCamera.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import data.DataManager
import co.valmera.app.databinding.ActivitySessionPreviewBinding
import jc.ViewUtils
import javax.inject.Inject
import kotlin.math.sqrt
import processor.FrameProcessor
import recorder.FrameCallback
import recorder.FrameSource
import mj.Logger
import utils.PermissionUseCase
import viewmodel.LiveSessionViewModel
import viewmodel.SessionPreviewViewModel

class SessionPreviewActivity : BaseActivity() {

    companion object Launcher {
        /**
         * Packs every argument into an extra. readIntentExtras and onCreate read these back by the
         * same keys, so a renamed key here must be renamed there too. sessionID travels as a
         * string under LIVE_SESSION_ID and is parsed to an Int when read.
         */
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            existingSession: String?,
            whoCalledMe: String,
            isTrialClass: Boolean?,
            agoraType: Int?,
            title: String?,
            type: Int,
            isNewServiceEnabled: Boolean
        ): Intent = Intent(context, SessionPreviewActivity::class.java).putExtra("PARAM_IS_TUTOR", isTutor).putExtra(
         "LIVE_SESSION_ID", sessionID
        ).putExtra("PARAM_IS_DEEPLINK", isDeeplink).putExtra("PARAM_IS_EXISTING_SESSION", existingSession).putExtra(
            "PARAM_WHO_CALLED_ME", whoCalledMe).putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass).putExtra("PARAM_IS_AGORA", agoraType).putExtra(
         "PARAM_TITLE", title).putExtra("PARAM_TYPE", type).putExtra("PARAM_IS_NEW_SERVICE_ENABLED", isNewServiceEnabled)
    }

    /**
     * Filled by appComponent.inject in onCreate, after the intent extras are read. Only the click
     * handlers use it, and they run after injection.
     */
    @Inject
    lateinit var dataManager: DataManager

    private lateinit var binding: ActivitySessionPreviewBinding
    /**
     * Stays null until startPreview runs, so before the permissions are granted the camera toggle
     * and the facing spinner skip rebinding through their null-safe calls.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var sessionViewModel: LiveSessionViewModel? = null
    /**
     * Created lazily on first access, which is observeJoinSessions in onCreate.
     */
    private val viewModel: SessionPreviewViewModel by lazy {
        ViewModelProvider(this, vmFactory)[SessionPreviewViewModel::class.java]
    }

    /**
     * Main-looper handler set in initDependencies. Until then, posted UI updates from
     * FrameListener are dropped by the null-safe call.
     */
    private var handler: Handler? = null

    /**
     * Starts as front-facing, which matches spinner position 1 selected at the end of setupViews.
     * bindCamera reads it each time it binds.
     */
    private var cameraFacing: Int = CameraSelector.LENS_FACING_FRONT

    private val frameListener: FrameListener by lazy { FrameListener() }

    /**
     * Receives raw frames from the FrameSource built in initDependencies. It feeds each frame to
     * the processor, reads the amplitude, and posts the dot update to the main thread, since views
     * may only be touched there.
     */
    private inner class FrameListener : FrameCallback {
        override fun onFrame(bytes: ByteArray) {
            viewModel.getFrameProcessor()?.processFrame(bytes)

            val rms = viewModel.getFrameProcessor()?.getAmplitude()
            handler?.post {
                // The mic state is checked when the posted block runs, not when the frame arrived,
                // so dots stop updating as soon as the mic is switched off.
                if (viewModel.isMicOn() && rms != null) {
                    // Maps amplitude to a dot index: rms 2500 gives sqrt 50, which is 5 dots,
                    // while rms 99 gives sqrt about 9.95, truncated to 9, which is 0 dots.
                    val dotsCount = (sqrt(rms.toDouble()).toInt()) / 10
                    binding.progressDots.setCurrentProgressDot(dotsCount)
                }
            }
        }
    }

    /**
     * unbindAll comes first so that rebinding with a new facing replaces the old preview and does
     * not add a second one. The binding follows this activity's lifecycle, so the camera stops and
     * starts with it.
     */
    private fun bindCamera(cameraProvider: ProcessCameraProvider) {
        cameraProvider.unbindAll()
        val preview = Preview.Builder().build()
        // The lens comes from the facing chosen in the camera spinner.
        val builder = CameraSelector.Builder().requireLensFacing(cameraFacing)
        val cameraSelector = builder.build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    /**
     * Title is stored on the activity, and setupViews later copies it into tvTitle, so this must
     * run before setupViews. A missing agora extra becomes -1.
     */
    private fun readIntentExtras() {
        Logger.d("SessionPreviewActivity", "getIntentData: ")
        viewModel.setExistingSession(intent.getStringExtra("PARAM_IS_EXISTING_SESSION"))
        title = intent.getStringExtra("PARAM_TITLE")
        viewModel.setTitle(intent.getStringExtra("PARAM_TITLE").orEmpty())
        viewModel.setWhoCalledMe(intent.getStringExtra("PARAM_WHO_CALLED_ME").orEmpty())
        viewModel.setTrialClass(intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false))
        viewModel.setAgoraType(intent.getIntExtra("PARAM_IS_AGORA", -1))
        // The session id is set only when the extra is non-empty and is not the literal string
        // "null". A non-numeric id makes toInt throw NumberFormatException.
        if (ViewUtils.isNotNullOrEmpty(intent.getStringExtra("LIVE_SESSION_ID")) && intent.getStringExtra(
                "LIVE_SESSION_ID") != "null")
            viewModel.setSessionId(intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1)
    }

    /**
     * The four private-chat views are always shown or hidden together.
     */
    private fun setPrivateChatVisible(isVisible: Boolean) {
        if (isVisible) {
            ViewUtils.show(binding.switchPrivateChat)
            ViewUtils.show(binding.tvCustomisations)
            ViewUtils.show(binding.tvPrivateChat)
            ViewUtils.show(binding.tvPrivateChatDescription)
        } else {
            ViewUtils.hide(binding.switchPrivateChat)
            ViewUtils.hide(binding.tvCustomisations)
            ViewUtils.hide(binding.tvPrivateChat)
            ViewUtils.hide(binding.tvPrivateChatDescription)
        }
    }

    private fun setupFullscreen() {
        supportActionBar?.hide()

        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
            )
    }

    /**
     * Either join response can reveal the private-chat controls. They are shown only when the
     * joined session reports hybridSession as true.
     */
    private fun observeJoinSessions() {
        viewModel.joinSessionLiveData().observe(this) {
            setPrivateChatVisible(it.data.hybridSession)
        }
        viewModel.joinHmsSessionLiveData().observe(this) {
            setPrivateChatVisible(it.data.hms.hybridSession)
        }
    }

    /**
     * The frame source is wired to frameListener, and the main handler is created here, so both
     * exist only once startPreview has run.
     */
    private fun initDependencies() {
        with(viewModel) {
            setFrameSource(FrameSource(frameListener))
            setFrameProcessor(FrameProcessor())
        }
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * The listener runs on the main executor after the future completes, so get() returns at once
     * and bindCamera runs on the main thread, as CameraX binding requires.
     */
    private fun initCameraProvider() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture?.addListener({
            cameraProviderFuture?.let {
                bindCamera(it.get())
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Called only once both permissions are granted, either from onCreate or from
     * onPermissionResult.
     */
    private fun startPreview() {
        initCameraProvider()
        initDependencies()
    }

    private fun setupViews() {
        binding.tvTitle.text = title

        binding.ivCamera.setOnClickListener {
            val isCamOn = viewModel.isCamOn()
            viewModel.setCamOn(!isCamOn)

            // get() waits for the provider if the future has not completed yet. Turning the camera
            // on rebinds with the current cameraFacing.
            if (viewModel.isCamOn()) {
                cameraProviderFuture?.let {
                    bindCamera(it.get())
                }

                binding.ivCamera.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_video_enabled))
                binding.ivCamera.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled)
                viewModel.setTutorCamOn(true)
                ViewUtils.hide(binding.includeTutorVideoDisabledLayout.root)
            } else {
                // Unbinding stops the preview. The avatar overlay then covers the empty preview
                // area.
                cameraProviderFuture?.get()?.unbindAll()
                viewModel.setTutorCamOn(false)
                binding.ivCamera.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_video_disabled))
                binding.ivCamera.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled)
                updateDisabledMessage()
                showTutorAvatar()
            }

            // The status sent is the new camera state after the toggle.
            val attributesMap = hashMapOf<String, Any>().apply {
                put("status", viewModel.isCamOn())
            }
            Analytics
                .trackEvent("live_class_preview_camera", attributesMap, this)
        }

        binding.ivMic.setOnClickListener {
            viewModel.setMicOn(!viewModel.isMicOn())
            if (viewModel.isMicOn()) {
                binding.ivMic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_mic_enabled))
                binding.ivMic.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled)
                viewModel.setTutorMicOn(true)
                updateDisabledMessage()
            } else {
                viewModel.setMicOn(false)
                binding.ivMic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_mic_disabled))
                binding.ivMic.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled)
                viewModel.setTutorMicOn(false)
                updateDisabledMessage()
                // Passing -1 clears the level dots when the mic is turned off.
                binding.progressDots.setCurrentProgressDot(-1)
            }

            val attributesMap = hashMapOf<String, Any>().apply {
                put("status", viewModel.isMicOn())
            }

            Analytics
                .trackEvent("live_class_preview_mic", attributesMap, this)
        }

        binding.ivBack.setOnClickListener {
            finish()
        }

        //#region Camera spinner
        val tutorCamDevicesAdapter = ArrayAdapter.createFromResource(
            this, R.array.live_class_camera_devices, android.R.layout.simple_spinner_item
        )
        tutorCamDevicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerCamera.setAdapter(tutorCamDevicesAdapter)

        binding.spinnerCamera.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 maps to the back lens and position 1 to the front lens. Any other
                // position falls back to the back lens.
                cameraFacing = when (position) {
                    0 -> CameraSelector.LENS_FACING_BACK
                    1 -> CameraSelector.LENS_FACING_FRONT
                    else -> CameraSelector.LENS_FACING_BACK
                }
                viewModel.setCameraFacing(cameraFacing)

                // The camera is rebound only while it is on. When it is off, the new facing is
                // just stored and is used by the next toggle.
                cameraProviderFuture?.let {
                    if (viewModel.isCamOn()) bindCamera(it.get())
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Selecting position 1 (front) makes the selection listener run and keeps the spinner in
        // step with the default cameraFacing.
        binding.spinnerCamera.setSelection(1)
        //#endregion

        //#region Microphone spinner
        val tutorMicDevicesAdapter = ArrayAdapter.createFromResource(
            this, R.array.live_class_mic_devices, android.R.layout.simple_spinner_item
        )
        tutorMicDevicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerMic.setAdapter(tutorMicDevicesAdapter)
        //#endregion
        binding.btnStart.setOnClickListener {
            // Stores the switch state in the view model before the LiveSessionActivity intent is
            // built from view model values.
            setTutorPrivateChat(binding.switchPrivateChat.isChecked)

            if (ViewUtils.isValidString(dataManager.liveSessionId))
                // The second argument is true only when dataManager.userType equals 3. finish
                // afterwards removes this screen, so going back does not return to the preview.
                startActivity(LiveSessionActivity.createIntent(
                    this,
                    dataManager.userType == 3,
                    viewModel.getSessionId().toString(),
                    false,
                    viewModel.getExistingSession(),
                    viewModel.getWhoCalledMe(),
                    null,
                    viewModel.getBatchId(),
                    intent.getStringExtra("PARAM_LIST"),
                    "",
                    viewModel.isTrialClass(),
                    viewModel.isPrivateChatEnabled(),
                    viewModel.getAgoraType(),
                    viewModel.isNewServiceEnabled(),
                    viewModel.getType(),
                    viewModel.isNewServiceEnabled()
                ))
            else
                startActivity(LiveSessionActivity.createIntent(
                    this,
                    dataManager.userType == 3,
                    viewModel.getSessionId().toString(),
                    false,
                    viewModel.getExistingSession(),
                    viewModel.getWhoCalledMe(),
                    null,
                    viewModel.getBatchId(),
                    intent.getStringExtra("PARAM_LIST"),
                    "",
                    viewModel.isTrialClass(),
                    viewModel.isPrivateChatEnabled(),
                    viewModel.getAgoraType(),
                    viewModel.isNewServiceEnabled(),
                    viewModel.getType(),
                    viewModel.isNewServiceEnabled()
                ))
            finish()
        }
    }

    /**
     * Shows the camera-off overlay and loads the tutor avatar into it with Glide.
     */
    private fun showTutorAvatar() {
        ViewUtils.show(binding.includeTutorVideoDisabledLayout.root)
        val avatarView = binding.includeTutorVideoDisabledLayout.ivTutorAvatar
        Glide.with(this).load(dataManager.getTutorAvatarUrl()).into(avatarView)
    }

    /**
     * Uses the mic-and-video message only when both mic and camera are off. Every other case gets
     * the video-only message.
     */
    private fun updateDisabledMessage() {
        val tutorLabel =
            if (!(viewModel.isMicOn()) && !(viewModel.isCamOn())) getString(R.string.you_have_turned_off_their_mic_and_video) else getString(
                R.string.you_has_turned_off_their_video)
        binding.includeTutorVideoDisabledLayout.tvDisabledMessage.text = tutorLabel
    }

    private fun setTutorPrivateChat(enabled: Boolean) {
        Logger.d("SessionPreviewActivity", "updateTutorPrivateChatValue: $enabled")
        viewModel.setTutorPrivateChatValue(enabled)
    }

    /**
     * The Microphone request is built in onCreate with both RECORD_AUDIO and CAMERA, so a grant
     * here starts the full preview. A denial, or any other use case, shows a toast and closes the
     * screen.
     */
    override fun onPermissionResult(useCase: PermissionUseCase) {
        super.onPermissionResult(useCase)
        when (useCase) {
            is PermissionUseCase.Microphone -> {
                if (useCase.isGranted()) {
                    startPreview()
                } else {
                    showToast(getString(R.string.camera_storage_permission_required))
                    finish()
                }
            }
            else -> {
                showToast(getString(R.string.camera_audio_permission_required))
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features and flags are set before super.onCreate and setContentView. FLAG_SECURE
        // keeps the preview out of screenshots and screen recordings, and FLAG_KEEP_SCREEN_ON
        // stops the screen from sleeping while it shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        savedInstanceState?.putBoolean("IS_PERMISSION_DIALOG_CANCELABLE", false)
        super.onCreate(savedInstanceState)
        binding = ActivitySessionPreviewBinding.inflate(layoutInflater)
        sessionViewModel = ViewModelProvider(this, vmFactory)[LiveSessionViewModel::class.java]
        observeJoinSessions()
        setContentView(binding.root)
        // A missing type extra becomes -1, and a missing new-service flag becomes false.
        viewModel.setType(intent?.getIntExtra("PARAM_TYPE", -1) ?: -1)
        viewModel.setNewService(intent?.getBooleanExtra("PARAM_IS_NEW_SERVICE_ENABLED", false) ?: false)
        setupFullscreen()
        readIntentExtras()
        appComponent.inject(this)
        // Both permissions must already be held to start at once. Otherwise the preview waits for
        // onPermissionResult.
        if (isPermissionGranted(Manifest.permission.CAMERA) && isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            startPreview()
        } else {
            val request =
                viewModel.getPermissionRequests(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            requestPermissions(PermissionUseCase.Microphone(1026, request))
        }
        setupViews()
        //#region Param List
        var paramList: ParamList? = null
        // A missing PARAM_LIST leaves the view model's param list null. Malformed JSON makes Gson
        // throw JsonSyntaxException.
        val param = intent.getStringExtra("PARAM_LIST")
        if (param != null) {
            paramList = Gson().fromJson(param, ParamList::class.java)
        }
        viewModel.setParamList(paramList)
        //#endregion
    }

    override fun onPause() {
        super.onPause()
        // The frame source exists only after startPreview, so pausing before permissions are
        // granted does nothing.
        viewModel.getFrameSource()?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate. At that point the frame source may still be null, and
        // then nothing resumes.
        viewModel.getFrameSource()?.resume()
    }
}
