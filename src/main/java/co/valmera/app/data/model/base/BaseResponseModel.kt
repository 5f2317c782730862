/*
 * Open so every response model inherits the "message" field, which stays null when the server
 * sends none.
 */
package co.valmera.app.data.model.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What every answer of the server carries besides its data. */
open class BaseResponseModel {
    @Expose
    @SerializedName("message")
    var message: String? = null
}
