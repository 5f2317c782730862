/*
 * Adds the saved shipment address, under "address", to the base response; it is null when the
 * server sends none.
 */
package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel
import com.google.gson.annotations.SerializedName

/** The server's answer to an address added or changed: its message and the saved address. */
class AddressResponseModel : BaseResponseModel() {
    @SerializedName("address")
    var address: ShipmentAddressModel? = null
}
