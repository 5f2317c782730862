/*
 * Downloads one file inside a WorkManager worker through PRDownloader, showing a progress
 * notification with a cancel action and then a success or failure notification under the same id.
 * doWork reads the URL, file name and directory from the input data, posts the progress
 * notification and starts the download. It then blocks on a CountDownLatch until the cancel, error
 * or complete listener writes the outcome into results[0] and counts down. The companion functions
 * build that input data under the same keys and enqueue the request as unique work named by the
 * file name.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import co.valmera.app.ValmeraApplication
import co.valmera.app.R

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import jc.ViewUtils

import mj.FileUtils
import mj.MediaSaver

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import xj.FileHelper

class FileDownloadWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    /**
     * Created by showProgressNotification and replaced by showNotification. updateProgress and
     * showNotification check isInitialized, so both do nothing before setup.
     */
    private lateinit var notification: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager
    private lateinit var bigTextStyle: NotificationCompat.BigTextStyle
    /**
     * Bar maximum on the same 0 to 100 scale as the percent computed in the progress listener.
     */
    private val progressMax = 100
    /**
     * Holds the percent from the previous progress callback. Starting at 0 means the first
     * callback never updates the notification.
     */
    private var lastProgress = 0
    /**
     * One id is shared by the progress and final notifications, so each notify replaces the last.
     * The cancel action also passes this id to ZIPFileReceiver.
     */
    private val notificationId = 112
    private var fileName: String? = ""
    private var directoryName: String? = ""
    /**
     * A one-element array, so listener lambdas can set the result that doWork returns.
     */
    private var results: Array<ListenableWorker.Result> = arrayOf(ListenableWorker.Result.retry())
    /**
     * A count of one: the first countDown releases doWork, and later calls have no effect.
     */
    private var completionLatch = CountDownLatch(1)
    /**
     * Set at construction, so the first progress update also waits more than progressIntervalMs
     * after the worker is created.
     */
    private var lastUpdateTime = System.currentTimeMillis()
    private var progressIntervalMs = 1000

    /**
     * Handles the notification's cancel action. It cancels every PRDownloader download, not only
     * this worker's, and removes the notification whose id is in the intent (-1 if the extra is
     * missing). With a null context the notification stays.
     */
    internal class ZIPFileReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val notificationId = it.getIntExtra("NOTIFICATION_ID", -1)

                PRDownloader.cancelAll()
                // cancel the notification
                if (context != null) {
                    NotificationManagerCompat.from(context).cancel(notificationId)
                }
            }
        }
    }

    /**
     * Registers the channel whose id both notification builders use. It is called only on API 26
     * and above, after notificationManager is assigned. The vibration pattern waits 0 ms and then
     * vibrates for 100 ms. The sound is the app's raw resource, addressed by an android.resource
     * URI.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val id = "org.example.tutorapp.notifications_default"
        val name: CharSequence = "Default"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel: NotificationChannel
        mChannel = NotificationChannel(id, name, importance)
        // Configure the notification channel.
        mChannel.enableLights(true)
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.lightColor = Color.BLUE
        mChannel.enableVibration(true)
        val att = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        mChannel.setSound(Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.sound), att)
        mChannel.vibrationPattern = longArrayOf(0, 100)
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Saves under fileName in directoryName, or in the MediaSaver default directory when
     * directoryName is not a valid string. Each end state (cancel, error, complete) sets
     * results[0] before counting down, so doWork, once released by a listener, returns that
     * outcome.
     */
    private fun startDownload(downloadUrl: String?) {
        // Use provided directory name or fall back to the default download directory
        val directoryToUse = if (ViewUtils.isValidString(directoryName)) {
            directoryName
        } else {
            MediaSaver.getDefaultDirectory(applicationContext)
        }

        PRDownloader.download(downloadUrl, directoryToUse, fileName).build().setOnStartOrResumeListener { }.setOnPauseListener { }.setOnCancelListener {
            results[0] = ListenableWorker.Result.failure()
            completionLatch.countDown()
            showNotification(applicationContext.getString(R.string.download_failed), fileName)
            PRDownloader.cleanUp(1)
        }.setOnProgressListener { p: Progress ->
            val total = p.totalBytes
            // Skips an unknown or zero length, which also avoids dividing by zero.
            if (total <= 0) return@setOnProgressListener
            // For example, 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25
            // percent. The multiplication is done in Long before narrowing to Int.
            val progress = (p.currentBytes * 100 / total).toInt()
            // Posts only when a previous non-zero percent exists, the percent has changed and more
            // than a second has passed, which throttles notification updates.
            if (lastProgress != 0 && lastProgress != progress && System.currentTimeMillis() - lastUpdateTime > progressIntervalMs) {
                updateProgress(progress)
                lastUpdateTime = System.currentTimeMillis()
            }
            // Stored even when nothing was posted, so the next comparison uses the latest percent.
            lastProgress = progress
        }.start(object : OnDownloadListener {
            override fun onDownloadComplete() {
                results[0] = ListenableWorker.Result.success()
                // The latch is released before the notification and bookkeeping below, so these
                // may still run after doWork has returned success.
                completionLatch.countDown()
                showNotification(applicationContext.getString(R.string.downloaded_successfully), fileName, true)
                PRDownloader.cleanUp(1)

                // Record the file if it's a supported type
                fileName?.let { name ->
                    if (FileHelper.isSupported(name)) {
                        ValmeraApplication.getInstance().getApplicationComponent().dataManager().addDownloadedFile(FileHelper.hashOf(downloadUrl))

                        val file = File(directoryToUse, name)
                        FileHelper.scanFile(file, ValmeraApplication.context)
                    }
                }
            }

            override fun onError(error: com.downloader.Error) {
                results[0] = ListenableWorker.Result.failure()
                completionLatch.countDown()
                showNotification(applicationContext.getString(R.string.download_failed), fileName)
                PRDownloader.cleanUp(1)
            }
        })
    }

    /**
     * At 100 the bar is removed and the notification becomes dismissable. Otherwise it shows the
     * percent and a determinate bar, and stays ongoing.
     */
    private fun updateProgress(progress: Int) {
        if (::notification.isInitialized && ::notificationManager.isInitialized) {
            if (progress == 100) {
                notification.setContentText(applicationContext.getString(R.string.downloaded_successfully)).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
            } else {
                notification.setContentText("$progress%").setProgress(progressMax, progress, false).setOngoing(true).setAutoCancel(false)
            }
            notificationManager.notify(notificationId, notification.build())
        }
    }

    private fun showNotification(title: String?, content: String?, completed: Boolean = false) {
        if (::notification.isInitialized && ::notificationManager.isInitialized) {
            // Removes the ongoing progress notification before building a fresh one, so neither
            // its bar nor its cancel action carries over.
            notificationManager.cancel(notificationId)

            // Initialize the final notification
            bigTextStyle = NotificationCompat.BigTextStyle()
            // The body is the content, then a space, then the title. For example, content
            // notes.pdf gives "notes.pdf " followed by the title.
            bigTextStyle.bigText("$content $title")

            notification = NotificationCompat.Builder(
                applicationContext, "org.example.tutorapp.notifications_default"
            )
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(title)
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                .setContentText(content)
                .setProgress(0, 0, false)
                .setPriority(1)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_doc))
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
            // Only a completed download gets a tap action: the file is looked up by name through
            // MediaSaver and opened with FileUtils' intent. The request code is the current time,
            // so each completion gets a separate PendingIntent. Any exception shows a toast, and
            // the notification is still posted without a tap action.
            if (completed) {
                try {

                    val file = if (content != null) {
                        MediaSaver.getFile(applicationContext, content)
                    } else null

                    val intent = FileUtils.getOpenFileIntent(applicationContext, file)
                    notification.setContentIntent(
                        PendingIntent.getActivity(
                            applicationContext,
                            System.currentTimeMillis().toInt(),
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                } catch (e: Exception) {
                    Toast.makeText(
                        applicationContext, applicationContext.getString(R.string.no_application_found_to_open_the_file), Toast.LENGTH_SHORT
                    ).show()
                }
            }

            notificationManager.notify(notificationId, notification.build())
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun showProgressNotification() {
        // Assigned first, because createNotificationChannel and the isInitialized checks in
        // updateProgress and showNotification depend on it.
        notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        // The cancel action is a broadcast to ZIPFileReceiver carrying notificationId, so the
        // receiver can remove this notification.
        val intentDownloadCurrentPDF = Intent(ValmeraApplication.context, ZIPFileReceiver::class.java)
        intentDownloadCurrentPDF.putExtra("NOTIFICATION_ID", notificationId)
        val btPendingIntent: PendingIntent = PendingIntent.getBroadcast(
            ValmeraApplication.context,
            101,
            intentDownloadCurrentPDF,
            PendingIntent.FLAG_MUTABLE
        )

        // Starts with an indeterminate bar until the first throttled update. setOnlyAlertOnce
        // keeps later updates from alerting again.
        notification = NotificationCompat.Builder(
            applicationContext, "org.example.tutorapp.notifications_default"
        )
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(applicationContext.getString(R.string.downloading_file))
            .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
            .setContentText(applicationContext.getString(R.string.downloading))
            .setPriority(1)
            .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_doc))
            .setOngoing(true)
            .setProgress(progressMax, 0, true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.ic_close, applicationContext.getString(R.string.cancel), btPendingIntent)
        notificationManager.notify(notificationId, notification.build())
    }

    /**
     * Runs on WorkManager's background thread and blocks there until the download reaches an end
     * state.
     */
    override fun doWork(): ListenableWorker.Result {
        val downloadUrl = inputData.getString("param_download_url")

        fileName = inputData.getString("param_file_name")

        // Get directory name from input data
        directoryName = inputData.getString("PARAM_DIRECTORY_NAME")

        // runAttemptCount is 0 on the first run, so attempts 0 and 1 proceed and any later attempt
        // fails at once.
        if(runAttemptCount > 1) return ListenableWorker.Result.failure()

        // With no valid URL nothing is started and the work fails at once.
        if (ViewUtils.isValidString(downloadUrl)) {
            showProgressNotification()
            startDownload(downloadUrl)
        } else {
            results[0] = ListenableWorker.Result.failure()
            completionLatch.countDown()
        }

        try {
            // An interrupt ends the wait early, and doWork then returns whatever results[0] holds:
            // retry if no listener has run yet.
            completionLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return results[0]
    }

    companion object {
        /**
         * The input keys must match those read in doWork. No directory is passed, so the worker
         * falls back to the MediaSaver default. The request needs a connected network and backs
         * off exponentially from 1 second, which WorkManager raises to its 10-second minimum. With
         * a null fileName nothing is enqueued, but the request is still returned. With a name,
         * REPLACE cancels any pending or running work of that name.
         */
        fun enqueue(context: Context, url: String?, fileName: String?): Pair<WorkManager, OneTimeWorkRequest> {
            val workManager = WorkManager.getInstance(context)

            val data = Data.Builder()
                .putString("param_download_url", url)
                .putString("param_file_name", fileName)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java).setConstraints(constraints).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.SECONDS)
                .build()

            // Create unique work name
            fileName?.run {
                workManager.beginUniqueWork(this, ExistingWorkPolicy.REPLACE, request).enqueue()
            }

            return Pair(workManager, request)
        }

        /**
         * Enqueue download with directory name instead of complete path
         */
        fun enqueueWithDirectory(context: Context, url: String?, fileName: String?, directoryName: String?): Pair<WorkManager, OneTimeWorkRequest> {
            // Builds the same request as enqueue, plus PARAM_DIRECTORY_NAME, which startDownload
            // uses in place of the default directory when it is a valid string.
            val workManager = WorkManager.getInstance(context)

            val data = Data.Builder()
                .putString("param_download_url", url)
                .putString("param_file_name", fileName)
                .putString("PARAM_DIRECTORY_NAME", directoryName)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java).setConstraints(constraints).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.SECONDS)
                .build()

            // Create unique work name
            fileName?.run {
                // Unique work is keyed by file name alone, so two downloads with the same name but
                // different directories replace each other.
                workManager.beginUniqueWork(this, ExistingWorkPolicy.REPLACE, request).enqueue()
            }

            return Pair(workManager, request)
        }
    }
}
