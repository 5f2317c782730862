/*
 * Wraps a lambda as a LiveData Observer called with each value.
 */
package co.valmera.app.ui.student.home

import androidx.lifecycle.Observer

class HomeFunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(data: T) = function(data)
}
