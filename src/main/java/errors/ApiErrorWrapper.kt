package errors

import co.valmera.app.data.network.retrofit.RetrofitException

/** A failed call as an Error for a Resource, when the failure may not be a server answer. */
class ApiErrorWrapper(val exception: RetrofitException?) : Error(exception?.getErrorMessage(), exception) {
    // ---- student survey ----
    fun getRetrofitException() = exception
}
