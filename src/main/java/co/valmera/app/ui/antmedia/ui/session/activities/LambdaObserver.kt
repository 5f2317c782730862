/*
 * Wraps a function as an androidx Observer that passes on each value; equals and hashCode follow
 * the wrapped function, so two wrappers of one function compare equal.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LambdaObserver(private val function: (Any?) -> Unit) :
    Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()

    override fun onChanged(t: Any?) {
        function(t)
    }
}
