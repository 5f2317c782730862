/*
 * Every callback has an empty default body, and the two notify methods fan one press out to all
 * four names of that button.
 */
package dialoglisteners

/**
 * The two buttons of a confirm dialog. Callers name them in several ways, so each button has
 * several callbacks and a listener overrides the ones it uses: the right (positive) button calls
 * onPositiveClick, onConfirm, onContinue and onRightOptionClicked; the left (negative) button calls
 * onNegativeClick, onCancel, onEndSession and onWithdrawCancelled.
 */
interface ConfirmDialogListener {
    fun onPositiveClick() {}
    fun onNegativeClick() {}

    fun onConfirm() {}
    fun onCancel() {}

    fun onContinue() {}
    fun onEndSession() {}

    fun onRightOptionClicked() {}
    fun onWithdrawCancelled() {}

    /** Runs every callback of the right button. */
    fun notifyRightButton() {
        // The calls run in this fixed order, so a listener that overrides two names of the same
        // button is called twice per press.
        onPositiveClick()
        onConfirm()
        onContinue()
        onRightOptionClicked()
    }

    /** Runs every callback of the left button. */
    fun notifyLeftButton() {
        onNegativeClick()
        onCancel()
        onEndSession()
        onWithdrawCancelled()
    }
}
