/*
 * Creates the Dagger app component in onCreate, publishes itself and its contexts through the
 * companion object, and registers a process lifecycle observer built on the component's data
 * manager. It owns several RxBus instances; getEventBus, getActionBus and appEventBus all return
 * the same one. The socket bus feeds SocketEvents, which feeds MessageRepository and then
 * SocketHelper, all built once per process. The offline manager and the media download manager are
 * created on first request and reused after that.
 */
package co.valmera.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import co.valmera.app.ui.common.splash.KSplashActivity
import component.AppComponent
import component.DaggerAppComponent
import socket.MessageRepository
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.DownloadManager
import co.valmera.app.ui.common.offline.manager.OfflineManager
import java.io.File
import java.util.concurrent.Executors
import socket.SocketHelper

/**
 * The application: builds the app component and holds the event buses. View models send their
 * view events on the event bus, and screens listen on it as the action bus.
 */
class ValmeraApplication : Application() {

    companion object {
        /**
         * Set in onCreate; reading it earlier throws, since it is lateinit.
         */
        lateinit var context: Context
        lateinit var appContext: Context

        // ---- chat window ----
        /** The conversation open on screen (between its window's resume and pause). */
        @JvmField
        var activeConversationId: String? = null

        /** The conversation the chat window last started. */
        @JvmField
        var currentConversationId: String? = null

        /** Shared count of retried calls; a successful org sync sets it back to zero. */
        @JvmField
        var apiRetryCount = 0

        @JvmField
        var isLoginFlowActive = false

        @JvmField
        var isUserSessionActive = false

        @JvmField
        var restrictedMode = false

        /** How often the home's tabs were asked to refresh since the cached ones were shown. */
        @JvmField
        var tabsRefreshCounter = 0

        /**
         * Assigned at the start of onCreate, so getInstance throws if it is called before the
         * application is created.
         */
        private lateinit var instance: ValmeraApplication

        @JvmStatic
        fun getInstance() = instance
    }

    @JvmField
    var attestationRetry: Any? = null

    private lateinit var applicationComponent: AppComponent
    /**
     * Each bus is a separate stream; an event sent on one never reaches subscribers of another.
     */
    private val logoutBus = RxBus()
    private val deeplinkBus = RxBus()
    private val eventBus = RxBus()
    private val socketEventBus = RxBus()
    private val playerBus = RxBus()

    // ---- tutor home ----
    /** Whether the homes fetch the in-app roadblocks; off unless the premium home is enabled. */
    var isPremiumHomeEnabled = false

    /** Set when the server asks the user to pick their interest categories; a home opens them once. */
    var isCategorySelectionPending = false

    /** Set when the server has a feedback question for the user; a home opens it once. */
    var isFeedbackPending = false
    /**
     * Property initializers run in declaration order, so socketEventBus must be declared above
     * this line and messageRepository above socketHelper.
     */
    private val socketEvents = SocketEvents(socketEventBus)
    private val messageRepository = MessageRepository(socketEvents)

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = this
        appContext = applicationContext
        applicationComponent = DaggerAppComponent.builder().application(this).build()
        // Needs the component built on the line before, since the observer takes its data manager.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(applicationComponent.dataManager()))
    }

    fun getApplicationComponent() = applicationComponent

    fun getLogoutBus() = logoutBus

    fun getDeeplinkBus() = deeplinkBus

    fun getEventBus() = eventBus

    fun getActionBus() = eventBus

    /** The event bus under the name the batch screens use. */
    val appEventBus: RxBus get() = eventBus

    fun getSocketEventBus() = socketEventBus

    /** The bus that pauses, resumes and stops the shared media player as the homes change page. */
    fun getPlayerManager() = playerBus
    // ---- chat ----
    /** The socket bus as the chat reads it. */
    fun getSocketEvents() = socketEvents

    fun getMessageRepository() = messageRepository

    // ---- chat list ----
    private val socketHelper = SocketHelper(messageRepository)

    fun getSocketHelper() = socketHelper

    /** Starts the app again from its launcher, on a fresh task. */
    fun restart() {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context;
        // CLEAR_TASK drops the activities of the existing task.
        startActivity(Intent(this, KSplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    // ---- offline downloads ----
    private var offlineManager: OfflineManager? = null
    /**
     * Built on the first call to getDownloadManager and reused after that.
     */
    private var downloadManager: DownloadManager? = null

    /**
     * The socket event bus passed here is the same one the chat reads through SocketEvents.
     */
    fun getOfflineManager(): OfflineManager = offlineManager
        ?: OfflineManager(this, applicationComponent.dataManager(), socketEventBus).also { offlineManager = it }

    /** The player library's download manager, for downloads it keeps in its cache. */
    fun getDownloadManager(): DownloadManager = downloadManager ?: run {
        // Downloads go to a SimpleCache under filesDir/media_downloads that never evicts anything,
        // with work done on one background thread; only one SimpleCache may use a folder at a
        // time, so the manager is kept and reused.
        val database = StandaloneDatabaseProvider(this)
        val cache = SimpleCache(File(filesDir, "media_downloads"), NoOpCacheEvictor(), database)
        DownloadManager(this, database, cache, DefaultHttpDataSource.Factory(), Executors.newSingleThreadExecutor())
    }.also { downloadManager = it }

    /**
     * PREFER puts extension renderers ahead of the platform ones; ON keeps them as a fallback
     * after the platform ones.
     */
    fun buildRenderersFactory(preferExtensionRenderer: Boolean): RenderersFactory = DefaultRenderersFactory(this)
        .setExtensionRendererMode(
            if (preferExtensionRenderer) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )

    /** Bytes taken by the downloaded files. */
    fun getDownloadedContentSize(): Long =
        File(filesDir, "offline").listFiles()?.sumOf { it.length() } ?: 0L
}
