/*
 * Callers must hand Gson the full parameterised type, for example through a TypeToken; given only
 * the raw class, an object under "data" comes back as a map instead of a T.
 */
package co.valmera.app.data.model.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** {"data": one object of the server}. */
class DataResponse<T> : BaseResponseModel() {
    @Expose @SerializedName("data") var data: T? = null
}
