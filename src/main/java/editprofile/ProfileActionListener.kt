/*
 * Lets the field list report a changed value, with whether to refresh the row, and ask to open a
 * field's file.
 */
package editprofile

import co.valmera.app.data.model.studentprofile.info.InfoItemModel

/** What the field list reports to its screen: a changed value, a file to open. */
interface ProfileActionListener {
    fun onItemValueChanged(position: Int, item: InfoItemModel, notifyItem: Boolean)
    fun onFileUploadRequested(item: InfoItemModel)
}
