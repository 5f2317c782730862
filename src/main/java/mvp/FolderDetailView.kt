/*
 * FolderDetailPresenter calls hideProgress3 on every failure and after an attachment is added, and
 * calls reloadFolderDetail after each attachment change.
 */
package mvp

import co.valmera.app.data.model.freeresources.FolderDetailModel

/** The study-material folder screen: its files, and what follows a change to the folder. */
interface FolderDetailView : ScreenView {
    fun showFolderDetail(folderDetail: FolderDetailModel.FolderDetail)
    fun finishWithResult()
    fun reloadFolderDetail()
    fun retryLoadFolder()
    fun showProgressDialog(title: String?, message: String?)
    fun hideProgress3()
}
