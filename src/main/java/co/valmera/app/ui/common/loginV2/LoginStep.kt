/*
 * Implemented by EntryFragment and LoginFragment, each of which calls setupViews from
 * onCreateView.
 */
package co.valmera.app.ui.common.loginV2

import android.view.View

/** A page of the login sheet: it lays itself out, and answers the sheet's close and back. */
interface LoginStep {
    fun setupViews(view: View?)
    fun onCloseRequested()
}
