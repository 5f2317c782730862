/*
 * Adapts a Kotlin lambda into a LiveData Observer whose equality and hash follow the wrapped
 * function, so two wrappers of one lambda count as the same observer.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class LiveDataObserverWrapper<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> =
        function

    override fun equals(other: Any?): Boolean = if(other is Observer<*> && other is FunctionAdapter) {
        this.functionDelegate == other.functionDelegate
    } else false

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(t: T): Unit = function(t)
}
