/*
 * Models one profile section, with its note and its fields, and passes it between components as a
 * Parcel holding one JSON string. writeToParcel uses a plain Gson instance and CREATOR parses the
 * same string back, so the nested DescriptionEmblem and the InfoItemModel list need no Parcelable
 * code of their own. Plain Gson writes every non-transient field, so InfoItemModel's unannotated
 * uploadFile flag is parcelled along with the rest.
 */
package co.valmera.app.data.model.studentprofile.info

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A section of a user's profile (Basic Information, Bank Details...) with its fields. */
class InfoAdapterModel : Parcelable {
    @Expose @SerializedName("sectionName") var sectionName: String? = null
    @Expose @SerializedName("sectionNameToShow") var sectionNameToShow: String? = null
    @Expose @SerializedName("descriptionEmblem") var descriptionEmblem: DescriptionEmblem? = null
    @Expose @SerializedName("subSections") var subSections: ArrayList<InfoItemModel>? = null

    /** A note shown above the fields, in the server's colours. */
    class DescriptionEmblem {
        @Expose @SerializedName("text") var text: String? = null
        @Expose @SerializedName("textColor") var textColor: String? = null
        @Expose @SerializedName("backgroundColor") var backgroundColor: String? = null
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<InfoAdapterModel> {
        override fun createFromParcel(source: Parcel): InfoAdapterModel = Gson().fromJson(source.readString(), InfoAdapterModel::class.java)
        override fun newArray(size: Int): Array<InfoAdapterModel?> = arrayOfNulls(size)
    }
}
