/*
 * A Serializable record holding only the fee record id, which defaults to 0 when Gson finds no id
 * key.
 */
package co.valmera.app.data.model.payments.feerecord

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A student's fee record: the fee and its instalments on the server. */
class FeeRecord : Serializable {
    @Expose @SerializedName("id") var id: Int = 0
}
