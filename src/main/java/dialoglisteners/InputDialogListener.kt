/*
 * Implemented by the dialog's caller; neither callback has a default body.
 */
package dialoglisteners

/** The two buttons of an InputDialogFragment, each given the text typed. */
interface InputDialogListener {
    fun onNegativeClick(editedMessage: String)
    fun onPositiveClick(editedMessage: String)
}
