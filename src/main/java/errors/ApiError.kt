/*
 * Wraps a failed network call as an Error carrying the server's message, with the
 * RetrofitException kept reachable.
 */
package errors

import co.valmera.app.data.network.retrofit.RetrofitException

/** A failed call as an Error for a Resource: the server's message with the failure as its cause. */
class ApiError(private val exception: RetrofitException) : Error(exception.getErrorMessage(), exception) {
    fun getRetrofitException() = exception
}
