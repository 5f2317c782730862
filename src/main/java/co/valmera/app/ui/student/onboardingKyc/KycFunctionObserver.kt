/*
 * Wraps a lambda as a LiveData Observer called with each value.
 */
package co.valmera.app.ui.student.onboardingKyc

import androidx.lifecycle.Observer

class KycFunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(data: T) = function(data)
}
