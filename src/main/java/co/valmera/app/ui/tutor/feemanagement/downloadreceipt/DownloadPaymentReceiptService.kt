/*
 * A started service that downloads one receipt file per start with PRDownloader into the app's
 * external downloads folder. It shows a toast for success or failure and then stops that start.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.Service
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import android.widget.Toast
import co.valmera.app.R
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader

/** Downloads a payment receipt (param_bundle / param_download_url) into the app's downloads folder. */
class DownloadPaymentReceiptService : Service() {

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getBundleExtra("param_bundle")?.getString("param_download_url")
        // getExternalFilesDir returns null when shared storage is unavailable; that case and a
        // missing URL end the start at once.
        val folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (url.isNullOrEmpty() || folder == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // The file name is the URL's last path segment without its query, so a URL ending in
        // /receipt_12.pdf?sig=abc is saved as receipt_12.pdf.
        PRDownloader.download(url, folder.absolutePath, url.substringAfterLast('/').substringBefore('?'))
            .build()
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    Toast.makeText(this@DownloadPaymentReceiptService, R.string.receipt_downloaded, Toast.LENGTH_SHORT).show()
                    // stopSelf(startId) stops the service only if no later start has arrived, so
                    // concurrent downloads are not cut off.
                    stopSelf(startId)
                }

                override fun onError(error: Error) {
                    Toast.makeText(this@DownloadPaymentReceiptService, R.string.error_while_downloading_file, Toast.LENGTH_SHORT).show()
                    stopSelf(startId)
                }
            })
        // START_NOT_STICKY: a download killed with the process is not restarted.
        return START_NOT_STICKY
    }
}
