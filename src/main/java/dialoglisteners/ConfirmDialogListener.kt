package dialoglisteners

/** The two buttons of a ConfirmDialog. */
interface ConfirmDialogListener {
    fun onPositiveClick()
    fun onNegativeClick()
}
