/*
 * Holds an id and a name that Gson reads, that travel between screens in a Parcel and that
 * pick-lists tick through Selectable, which also supplies the Parcel methods overridden here. Only
 * the id, the name and the picked flag are written, in that order, and read back the same way.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.ui.base.Selectable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An item picked from a list by its id, shown by its name (a subject, a faculty member...). */
class NameId() : Selectable {
    @Expose
    @SerializedName("id")
    var id: Int = -1

    @Expose
    @SerializedName("name")
    var name: String? = null

    // ---- free resources ----
    /** Whether the item is ticked in a pick-list (a tag chosen for a folder or a filter). */
    private var selected = false

    override fun getItemId() = id.toString()

    override fun getItemName() = name

    override fun isSelected() = selected

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun setIsSelected(selected: Boolean) = setSelected(selected)

    /**
     * Must read in the order writeToParcel writes: the id, the name, then the flag as an int.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        // Any value but 1 reads as unpicked.
        selected = parcel.readInt() == 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeInt(if (selected) 1 else 0)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field that Android
     * looks up to rebuild a NameId from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<NameId> {
        override fun createFromParcel(parcel: Parcel) = NameId(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NameId>(size)
    }
}
