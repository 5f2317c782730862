/*
 * Holds one shipping address, with Gson names for its JSON fields, and lets it travel between
 * Android components as a Parcel. Nine fields come through the constructor. countryId is a body
 * property, so writeToParcel appends it last and createFromParcel sets it in an apply block after
 * building the object. Strings are written and read directly. Each nullable Int is written as a
 * presence flag of 0 or 1, followed by the value only when it is present, and the reader must
 * consume items in exactly the writer's order.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * pinCode and isDefault default to -1 rather than null, so a model built without them still
 * parcels as present: flag 1, then -1.
 */
class AddShipmentAddressModel(
    @SerializedName("name") var name: String? = null,
    @SerializedName("address1") var address1: String? = null,
    @SerializedName("address2") var address2: String? = null,
    @SerializedName("landmark") var landmark: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("state") var state: String? = null,
    @SerializedName("pinCode") var pinCode: Int? = -1,
    @SerializedName("mobile") var mobile: String? = null,
    @SerializedName("isDefault") var isDefault: Int? = -1
):Parcelable {

    /** The country of the address, as the form's country field gives it. */
    @SerializedName("countryId")
    var countryId: Int? = null

    /**
     * The companion is named CREATOR so that it compiles to the static CREATOR field that the
     * Parcelable machinery looks up on the class.
     */
    companion object CREATOR : Parcelable.Creator<AddShipmentAddressModel> {
        override fun createFromParcel(parcel: Parcel): AddShipmentAddressModel {
            // Reads in the writer's exact order: six strings, pinCode, mobile, isDefault, then
            // countryId. Reordering either side shifts every later field.
            return AddShipmentAddressModel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            ).apply {
                // Each conditional reads the flag first and makes the second readInt only when the
                // flag is nonzero. A null field therefore takes one int in the parcel and a
                // present one takes two.
                countryId = if (parcel.readInt() == 0) null else parcel.readInt()
            }
        }

        /**
         * Gives the framework an array of nulls sized for it to fill.
         */
        override fun newArray(size: Int): Array<AddShipmentAddressModel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Compares the nine constructor fields after an identity shortcut, so two separately parsed
     * copies of one address compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AddShipmentAddressModel) return false

        if (name != other.name) return false
        if (address1 != other.address1) return false
        if (address2 != other.address2) return false
        if (landmark != other.landmark) return false
        if (city != other.city) return false
        if (state != other.state) return false
        if (pinCode != other.pinCode) return false
        if (mobile != other.mobile) return false
        if (isDefault != other.isDefault) return false

        return true
    }

    /**
     * Uses the same nine fields as equals, with null counting as 0 and the usual multiplier of 31,
     * so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (address1?.hashCode() ?: 0)
        result = 31 * result + (address2?.hashCode() ?: 0)
        result = 31 * result + (landmark?.hashCode() ?: 0)
        result = 31 * result + (city?.hashCode() ?: 0)
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (pinCode?.hashCode() ?: 0)
        result = 31 * result + (mobile?.hashCode() ?: 0)
        result = 31 * result + (isDefault?.hashCode() ?: 0)
        return result
    }

    /**
     * Labels pinCode as pincode and mobile as mobileNumber, so this text does not match the JSON
     * keys.
     */
    override fun toString(): String {
        return "AddShipmentAddressModel(" +
                "name=$name, " +
                "address1=$address1, " +
                "address2=$address2, " +
                "landmark=$landmark, " +
                "city=$city, " +
                "state=$state, " +
                "pincode=$pinCode, " +
                "mobileNumber=$mobile, " +
                "isDefault=$isDefault" +
                ")"
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Example: pinCode 560001, isDefault null and countryId 3 write 1 and 560001 after the six
     * strings, then mobile, then 0, then 1 and 3.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address1)
        parcel.writeString(address2)
        parcel.writeString(landmark)
        parcel.writeString(city)
        parcel.writeString(state)
        // Nullable ints are written as a presence flag followed by the value
        val pin = pinCode
        if (pin == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(pin)
        }
        parcel.writeString(mobile)
        val defaultFlag = isDefault
        if (defaultFlag == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(defaultFlag)
        }
        // countryId must stay last, because createFromParcel reads it only after the constructor
        // arguments.
        val country = countryId
        if (country == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(country)
        }
    }
}
