/*
 * Collects a practice test's marks, duration and question paper files and hands them to the host,
 * which implements Listener and does the upload. Picked files are copied into the cache directory
 * and kept in attachments, matched by local path when the host reports a result through
 * updateAttachment. The upload button pushes each parsed value, then the attachment list, and only
 * then calls onUploadClicked, so the host has everything before it starts.
 */
package ch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.FragmentQuestionPaperBinding
import d9.BaseFragment
import java.io.File

/**
 * The practice test's step: its marks and duration, and the question paper files, picked from the
 * device and uploaded before the test is created.
 */
class PracticeTestQuestionPaperFragment : BaseFragment() {

    interface Listener {
        fun setTotalMarks(totalMarks: Double)
        fun setNegativeMarks(negativeMarks: Double)
        fun setPassingMarks(passingMarks: Double)
        fun setDurationMinutes(durationMinutes: Int)
        fun setAttachments(attachments: ArrayList<Attachment>)
        fun onUploadClicked()
    }

    companion object {
        private const val REQUEST_PICK_FILE = 233

        fun newInstance(batch: BatchBaseModel?) = PracticeTestQuestionPaperFragment().apply {
            arguments = Bundle().apply { putParcelable("param_batch_details", batch) }
        }
    }

    private lateinit var binding: FragmentQuestionPaperBinding
    private var listener: Listener? = null
    /**
     * The host receives this same list instance through setAttachments, and updateAttachment
     * changes its entries in place.
     */
    private val attachments = ArrayList<Attachment>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentQuestionPaperBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        binding.btnAddFile.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            // Started from the activity, so the picked file returns to the host's
            // onActivityResult; this fragment handles it when that result reaches its own
            // onActivityResult with the same request code.
            requireActivity().startActivityForResult(intent, REQUEST_PICK_FILE)
        }
        binding.btnUpload.setOnClickListener {
            // Fields that are empty or not numbers are skipped, so the host keeps whatever it had:
            // "40" sends 40.0, while "" or "forty" sends nothing.
            binding.etTotalMarks.text.toString().toDoubleOrNull()?.let { listener?.setTotalMarks(it) }
            binding.etNegativeMarks.text.toString().toDoubleOrNull()?.let { listener?.setNegativeMarks(it) }
            binding.etPassingMarks.text.toString().toDoubleOrNull()?.let { listener?.setPassingMarks(it) }
            binding.etDuration.text.toString().toIntOrNull()?.let { listener?.setDurationMinutes(it) }
            listener?.setAttachments(attachments)
            listener?.onUploadClicked()
        }
        showFiles()
    }

    /** Shows the upload state the host learnt for a file (uploaded with its url, or failed). */
    fun updateAttachment(attachment: Attachment) {
        // An attachment with no matching local path changes nothing, though the list is still
        // redrawn.
        attachments.firstOrNull { it.localPath == attachment.localPath }?.let {
            it.url = attachment.url
            it.isUploaded = attachment.isUploaded
        }
        showFiles()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_PICK_FILE || resultCode != Activity.RESULT_OK || uri == null) return
        val resolver = requireContext().contentResolver
        // Takes the display name the provider reports, falling back to the uri's last path segment
        // and then to "question_paper".
        val name = resolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        } ?: uri.lastPathSegment ?: "question_paper"
        // Keeps only the last path part, so a name like "a/../paper.pdf" becomes "paper.pdf" and
        // the copy stays inside the cache directory; empty, "." and ".." fall back to
        // "question_paper".
        val safeName = File(name).name.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "question_paper"
        val file = File(requireContext().cacheDir, safeName)
        resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        attachments.add(Attachment().apply {
            // The shown name stays as the provider gave it, while localPath points at the cached
            // copy.
            fileName = name
            localPath = file.absolutePath
        })
        showFiles()
    }

    private fun showFiles() {
        binding.tvFiles.text = attachments.joinToString("\n") { it.fileName ?: "" }
    }
}
