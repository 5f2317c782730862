/*
 * Carries one saved address between Gson, which fills the fields from the JSON keys in the
 * annotations, and Parcels, which move it between Android components. writeToParcel and
 * CREATOR.createFromParcel must agree on field order and on the write/read call used for each
 * field. Nullable numbers travel as boxed values, so a missing pin code, country or default flag
 * stays null instead of turning into 0.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A shipping address saved on the server; isDefault 1 marks the chosen one. */
class ShipmentAddressModel(
    @SerializedName("id") var id: Int = -1,
    @SerializedName("name") var name: String? = null,
    @SerializedName("address1") var address1: String? = null,
    @SerializedName("address2") var address2: String? = null,
    @SerializedName("landmark") var landmark: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("state") var state: String? = null,
    @SerializedName("pinCode") var pinCode: Int? = null,
    @SerializedName("countryId") var countryId: Int? = null,
    @SerializedName("mobile") var mobile: String? = null,
    @SerializedName("isDefault") var isDefault: Int? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Fields are written in constructor order, and createFromParcel reads them back purely by
     * position. Adding, removing or reordering a field means changing both methods the same way,
     * or every later field is read into the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(address1)
        parcel.writeString(address2)
        parcel.writeString(landmark)
        parcel.writeString(city)
        parcel.writeString(state)
        // writeValue, not writeInt, keeps null apart from 0. readValue(null) with the Int? cast on
        // the reading side restores it.
        parcel.writeValue(pinCode)
        parcel.writeValue(countryId)
        parcel.writeString(mobile)
        parcel.writeValue(isDefault)
    }

    companion object CREATOR : Parcelable.Creator<ShipmentAddressModel> {
        override fun createFromParcel(parcel: Parcel) = ShipmentAddressModel(
            parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readValue(null) as Int?, parcel.readValue(null) as Int?,
            parcel.readString(), parcel.readValue(null) as Int?
        )

        /**
         * Returns an all-null array that the Parcel machinery fills itself.
         */
        override fun newArray(size: Int): Array<ShipmentAddressModel?> = arrayOfNulls(size)
    }
}
