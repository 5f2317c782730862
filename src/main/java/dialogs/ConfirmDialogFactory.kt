/*
 * Same as ConfirmDialogFragment.create except that the tablet flag is true, which sets the
 * window's width to a share of the screen.
 */
package dialogs

/** Builds the tablet form of the confirm dialog: the same texts in a narrower window. */
object ConfirmDialogFactory {
    @JvmStatic
    fun create(negativeText: String?, positiveText: String?, title: String?, message: String?): ConfirmDialogFragment =
        ConfirmDialogFragment.build(negativeText, positiveText, title, message, true)
}
