package nc

/** The confirm dialog's listener under the name the live room's helpers use (onConfirm / onCancel). */
typealias DialogActionListener = dialoglisteners.ConfirmDialogListener
