/*
 * Uploads, one at a time, each field that is marked uploadFile and whose value is a local path.
 * Each returned url replaces the path and the flag is cleared, then the whole section is saved
 * through the presenter. uploadNext searches the list again after each success, and finished items
 * drop out because their flag is cleared. A failure ends the chain with onUploadFailed, and
 * nothing is saved.
 */
package editprofile

import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import mj.FileUploader
import nc.UploadCallback
import java.io.File

/**
 * Uploads the files picked for a section's fields one after another, puts each file's url in its
 * field, then saves the section.
 */
class UploadFilesTask(
    private val subSections: ArrayList<InfoItemModel>,
    private val presenter: EditUserProfileMvpPresenter<EditUserProfileView>,
    private val userId: Int
) {
    fun execute() = uploadNext()

    private fun uploadNext() {
        // When no such item is left, for example when nothing was picked, the section is saved at
        // once.
        val item = subSections.firstOrNull { it.uploadFile && !it.value.isNullOrEmpty() }
        if (item == null) {
            presenter.updateProfileSection(userId, subSections)
            return
        }
        FileUploader(File(item.value!!), presenter.dataManager).apply {
            setCallback(object : UploadCallback {
                override fun onProgress(totalSize: Long?) {}

                override fun onSuccess(attachment: Attachment) {
                    item.value = attachment.url
                    item.uploadFile = false
                    uploadNext()
                }

                override fun onFailure(exception: Exception) {
                    presenter.onUploadFailed()
                }
            })
        }.execute()
    }
}
