/*
 * Shows a standard Android Toast with the given text and duration constant.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.widget.Toast

internal fun HMSLiveClassActivity.getGenericToastCoroutineFunc(text: String, length: Int) {
    Toast.makeText(this, text, length).show()
}
