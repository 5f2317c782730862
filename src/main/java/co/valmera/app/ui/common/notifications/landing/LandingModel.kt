/*
 * Carries a name, a value and two NameId parameters, all nullable, that Gson maps from the JSON
 * keys of the same names, and lets the object be passed between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must keep the same field order (name,
 * value, paramOne, paramTwo); changing one without the other would put values into the wrong
 * fields.
 */
package co.valmera.app.ui.common.notifications.landing

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LandingModel() : Parcelable {

    @Expose
    @SerializedName("name")
    private var name: String? = null

    @Expose
    @SerializedName("value")
    private var value: String? = null

    @Expose
    @SerializedName("paramOne")
    private var paramOne: NameId? = null

    @Expose
    @SerializedName("paramTwo")
    private var paramTwo: NameId? = null

    fun getName() = name

    fun getParamOne() = paramOne

    fun getParamTwo() = paramTwo

    fun getValue() = value

    fun setName(name: String?) {
        this.name = name
    }

    fun setParamOne(paramOne: NameId?) {
        this.paramOne = paramOne
    }

    fun setParamTwo(paramTwo: NameId?) {
        this.paramTwo = paramTwo
    }

    fun setValue(value: String?) {
        this.value = value
    }

    /**
     * Reading NameId with its own class loader lets the framework instantiate it, and a null
     * written by writeParcelable comes back as null.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        value = parcel.readString()
        paramOne = parcel.readParcelable(NameId::class.java.classLoader)
        paramTwo = parcel.readParcelable(NameId::class.java.classLoader)
    }

    override fun toString(): String {
        return "Name: $name\nValue: $value\nParamOne: $paramOne\nParamTwo: $paramTwo"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
        parcel.writeParcelable(paramOne, flags)
        parcel.writeParcelable(paramTwo, flags)
    }

    /**
     * Zero, because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LandingModel> {

        override fun createFromParcel(parcel: Parcel): LandingModel {
            return LandingModel(parcel)
        }

        override fun newArray(size: Int): Array<LandingModel?> {
            return arrayOfNulls(size)
        }
    }
}
