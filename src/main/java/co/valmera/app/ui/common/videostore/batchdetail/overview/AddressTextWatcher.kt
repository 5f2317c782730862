/*
 * Every finished edit in a watched field triggers the listener's submit-button check. The two
 * earlier callbacks are empty, so nothing fires while the text is still changing.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.text.Editable
import android.text.TextWatcher

/** Tells the address form to recheck its submit button whenever a field changes. */
class AddressTextWatcher(private val listener: Listener) : TextWatcher {

    interface Listener {
        fun updateSubmitButton()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs after the Editable already holds the new text, so updateSubmitButton reads the current
     * field values.
     */
    override fun afterTextChanged(s: Editable?) {
        listener.updateSubmitButton()
    }
}
