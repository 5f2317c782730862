/*
 * Shows a document, either as a PDF in a PDFView or as an image with an optional title and
 * description. Each onResume reads the intent extras and takes one of three paths: a URL is
 * downloaded into the cache, watermarked if required, and rendered; a local file is decrypted
 * first if flagged, then rendered; with neither extra the activity closes. tempFile holds the
 * downloaded or decrypted copy and is deleted in onDestroy, while loadStarted stops a URL from
 * being loaded twice. onCreate must bind the views before onResume uses them.
 */
package co.valmera.app.ui.common.pdfview

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.properties.TextAlignment
import com.itextpdf.layout.properties.VerticalAlignment
import crypto.FileDecryptor
import jc.ViewUtils
import utils.ImageLoader
import java.io.File
import java.io.FileFilter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfViewerActivity : BaseActivity() {
    private var pdfView: PDFView? = null
    private var tempFile: File? = null
    private var progressLayout: LinearLayout? = null
    private var documentImage: ImageView? = null
    private var toolbar: Toolbar? = null
    private var descriptionView: TextView? = null
    /**
     * Set once in showDocument and never reset, so later onResume calls do not start another
     * download or rebind the image.
     */
    private var loadStarted = false
    private var docName: String? = null
    private var mobileNumber: String? = null
    private var userName: String? = null
    /**
     * Read from the intent with a default of 1. Together with watermarkEnabled it decides whether
     * a downloaded PDF is watermarked.
     */
    private var currentUserType: Int? = null
    private var watermarkEnabled: Int? = null
    private var docDescription: String? = null
    /**
     * Tracks the state of the description toggle, which flips each time the image is tapped.
     */
    private var descriptionVisible = true

    companion object {
        private fun onPageChanged(page: Int) {}

        /**
         * Matches the "prefix" name that createTempFile gives downloads, so clearTempFiles finds
         * downloads left in the cache directory.
         */
        private fun isTempPdfFile(filter: File): Boolean {
            return filter.name.startsWith("prefix")
        }
    }

    /**
     * Opens inputFile with a reader and a writer together, so the pages are copied to outputFile
     * with the text drawn on top. Each page gets the text in grey at opacity 0.2, centred on the
     * page middle and rotated by 45f. Any exception is only printed, so the caller goes on to
     * display outputFile anyway.
     */
    fun addWatermark(inputFile: File, outputFile: File, watermarkText:String) {
            try {
                val pdfReader = PdfReader(inputFile)
                val pdfWriter = PdfWriter(outputFile)
                val pdfDocument = PdfDocument(pdfReader, pdfWriter)

                val color = DeviceRgb(128, 128, 128)
                val fontSize = 50f

                // iText numbers pages from 1. Passing i to showTextAligned puts each copy of the
                // text on its own page.
                for (i in 1..pdfDocument.numberOfPages) {
                    val page = pdfDocument.getPage(i)
                    val canvas = PdfCanvas(page)

                    val paragraph = Paragraph(watermarkText)
                        .setFontSize(fontSize)
                        .setFontColor(color)
                        .setOpacity(0.2f)

                    // A new layout document is created for every page
                    val document = Document(pdfDocument)
                    document.showTextAligned(
                        paragraph,
                        page.pageSize.width / 2,
                        page.pageSize.height / 2,
                        i,
                        TextAlignment.CENTER,
                        VerticalAlignment.MIDDLE,
                        45f
                    )
                }

                // The watermarked output is only complete in outputFile once the document is
                // closed.
                pdfDocument.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }
    /**
     * createTempFile reserves a unique empty file in the cache directory. PRDownloader then writes
     * the download to that same directory and file name, so tempFile points at the downloaded
     * bytes.
     */
    private fun createTempFile(docUrl: String) {
        try {
            val dir = getCacheDir()
            tempFile = File.createTempFile(
                "prefix",
                "pdf",
                dir
            )
            val dirPath: String = dir.getPath()
            val filename = tempFile?.name
            PRDownloader.download(docUrl, dirPath, filename).build().start(object : OnDownloadListener {
                override fun onError(error: com.downloader.Error) {
                    // Shows the response code and the server message, for example "404: Not
                    // Found". When the server sends no message, only the code and colon appear.
                    Toast.makeText(
                        this@PdfViewerActivity,
                        "${error.responseCode}: ${error.serverErrorMessage ?: ""}",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onDownloadComplete() {
                    tempFile?.let {filedata ->
                        val isTrue = currentUserType != null && currentUserType == 1 && ViewUtils.isTrue(watermarkEnabled)
                        if(isTrue) {
                            val outputFile = File(dir, "CP${filedata.name}")
                            // The iText work runs on the IO dispatcher. Rendering must switch back
                            // to Main because PDFView is a view. lifecycleScope cancels the job if
                            // the activity is destroyed first.
                            lifecycleScope.launch(Dispatchers.IO) {
                                addWatermark(tempFile!!, outputFile, "$userName\n${mobileNumber}")
                                withContext(Dispatchers.Main) {
                                    displayPdf(outputFile)
                                }
                            }
                        } else displayPdf(filedata)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearTempFiles() {
        // listFiles returns null when the directory cannot be listed. The ?. then skips the
        // deletion.
        File(cacheDir, ".").listFiles(FileFilter { filter: File -> isTempPdfFile(filter) })?.forEach { it.delete() }
    }

    /**
     * A URL ending in ".pdf" in any letter case is downloaded and shown as a PDF. Any other value,
     * null included, goes to the image branch, which shows the name in the toolbar, the
     * description text and the image.
     */
    private fun showDocument(docUrl: String?) {
        if (loadStarted) {
            return
        }
        loadStarted = true
        if (docUrl != null && docUrl.lowercase(Locale.getDefault()).endsWith(".pdf")) {
            pdfView?.visibility = View.VISIBLE
            createTempFile(docUrl)
        } else {
            if (!TextUtils.isEmpty(docName)) {
                toolbar?.visibility = View.VISIBLE
                setSupportActionBar(toolbar)
                if (supportActionBar != null) {
                    supportActionBar?.setTitle(docName)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                }
            }
            if(!TextUtils.isEmpty(docDescription)) {
                descriptionView?.visibility = View.VISIBLE
                descriptionView?.text = docDescription
            }
            documentImage?.visibility = View.VISIBLE
            documentImage?.setOnClickListener {
                if(descriptionVisible) {
                    descriptionVisible = false
                    // INVISIBLE keeps the description's space in the layout, so the image does not
                    // move when the description is toggled.
                    descriptionView?.visibility = View.INVISIBLE
                }
                else {
                    descriptionVisible = true
                    descriptionView?.visibility = View.VISIBLE
                }
            }
            ImageLoader.loadImage(documentImage, docUrl, resources.getDrawable(R.drawable.image_placeholder))
            // The image branch hides the spinner right away. For PDFs it stays visible until
            // onLoad runs in displayPdf.
            progressLayout?.visibility = View.GONE
        }
    }

    /**
     * Configures vertical scrolling, fit-to-width pages, page snapping and a scroll handle. Any
     * document error or page error closes the activity through exit.
     */
    fun displayPdf(pdfFile: File?) {
        pdfView?.run {
            fromFile(pdfFile)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onError { exit(true) }
                .onPageError { _: Int, _: Throwable? -> exit(true) }
                .onRender { page: Int ->
                    onPageChanged(page)
                }
                .onLoad {
                    // This runs only after the document has been parsed, so the spinner covers the
                    // whole download, watermark and parse sequence.
                    progressLayout?.visibility = View.GONE
                    pdfView?.visibility = View.VISIBLE
                }
                .enableAnnotationRendering(true)
                .password(null)
                .scrollHandle(DefaultScrollHandle(this@PdfViewerActivity, true))
                .enableAntialiasing(true)
                .spacing(0)
                .autoSpacing(false)
                .linkHandler(DefaultLinkHandler(this))
                .pageFitPolicy(FitPolicy.WIDTH)
                .pageSnap(true)
                .pageFling(false)
                .nightMode(false)
                .load()
        }
    }

    /**
     * fromError is not used; every caller simply finishes the activity.
     */
    private fun exit(fromError: Boolean) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_pdf_viewer)
        pdfView = findViewById(R.id.pdfView)
        progressLayout = findViewById(R.id.ll_pdf_pb)
        documentImage = findViewById(R.id.iv_doc)
        toolbar = findViewById(R.id.toolbar)
        descriptionView = findViewById(R.id.tv_description)
    }

    override fun onDestroy() {
        super.onDestroy()
        tempFile?.delete()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs every time the activity comes to the foreground. So the temp files are cleared and the
     * extras are read again on each return, but loadStarted stops the URL path from being
     * reloaded.
     */
    override fun onResume() {
        super.onResume()
        if (isAdbEnabled) {
            showDevSettingsDialog()
        } else {
            clearTempFiles()
            if(intent.hasExtra("PARAM_DOC_URL")) {
                val docUrl = intent.getStringExtra("PARAM_DOC_URL")
                docName = intent.getStringExtra("PARAM_DOC_NAME")
                mobileNumber = intent.getStringExtra("mobileNumber")
                userName = intent.getStringExtra("userName")
                // Missing extras default to watermark off (0) and user type 1.
                watermarkEnabled = intent.getIntExtra("isPdfWatermarkEnabled", 0)
                currentUserType = intent.getIntExtra("currentUserType", 1)
                docDescription = intent.getStringExtra("PARAM_DOC_DESCRIPTION")
                // Only the URL path checks connectivity. With no connection, a toast is shown and
                // the activity closes.
                if (isInternetConnected()) {
                    showDocument(docUrl)
                } else {
                    showToastRes(R.string.no_internet_connection)
                    finish()
                }
            }
            else if (intent.hasExtra("PARAM_DOC_FILE")) {
                pdfView?.visibility = View.VISIBLE
                val intent: Intent? = intent
                // failure is true when there is no intent, the flag extra is missing, or isTrue
                // rejects its value. In those cases the named file is displayed as it is.
                val failure =  (intent == null || !intent.hasExtra("PARAM_IS_ENCRYPTED")
                        || !ViewUtils.isTrue(intent.getIntExtra("PARAM_IS_ENCRYPTED", 0)))
                if(!failure) {
                    val file = java.io.File(intent?.getStringExtra("PARAM_DOC_FILE") ?: "")
                    try {
                        // The decrypted copy is kept in tempFile, so onDestroy deletes it when the
                        // activity goes away.
                        tempFile = FileDecryptor.decryptFile(this, file)
                        displayPdf(tempFile)
                    } catch (e: Exception) {
                        // If decryption throws, a toast is shown, both the decrypted copy and the
                        // source file are deleted, and the activity closes.
                        showToast(resources.getString(R.string.file_missing_error))
                        tempFile?.delete()
                        file.delete()
                        finish()
                    }
                }
                else
                    displayPdf(File(intent?.getStringExtra("PARAM_DOC_FILE") ?: ""))
            }
            else {
                // An intent with neither PARAM_DOC_URL nor PARAM_DOC_FILE closes the activity.
                exit(true)
            }
        }
    }
}
