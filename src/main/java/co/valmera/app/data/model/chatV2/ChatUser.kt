/*
 * Gson fills ChatUser from recipient and member lists. The class is both Serializable and
 * Parcelable, so it can be passed between screens either way. Nullable Int fields stay null when
 * their keys are absent, and userId turns a missing id into 0. The Parcel constructor reads every
 * field in the order writeToParcel writes them, so a new field must go at the same place in both.
 */
package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A person who can be messaged: their name and picture, type, label and conversation rights. */
class ChatUser() : Serializable, Parcelable {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("subName") var subName: String? = null
    @Expose @SerializedName("userType") var userType: Int? = null
    @Expose @SerializedName("label") var label: String? = null
    @Expose @SerializedName("permissions") var permissions: Permissions? = null

    // ---- chat list ----
    /** The user's id as the pickers and the chat read it. */
    val userId: Int get() = id ?: 0

    /** The one-to-one conversation with this user, when there is one. */
    @Expose @SerializedName("conversationId") var conversationId: String? = null

    /** Whether the user is already in the conversation being added to. */
    @Expose @SerializedName("isAdded") var isAdded: Boolean = false

    constructor(parcel: Parcel) : this() {
        // readValue pairs with writeValue, which records a type tag, so a null id comes back as
        // null instead of 0.
        id = parcel.readValue(Int::class.java.classLoader) as Int?
        name = parcel.readString()
        imageUrl = parcel.readString()
        subName = parcel.readString()
        userType = parcel.readValue(Int::class.java.classLoader) as Int?
        label = parcel.readString()
        // Permissions is Serializable, so it goes through the Parcel as a serialized object. A
        // null written comes back null.
        permissions = parcel.readSerializable() as Permissions?
        conversationId = parcel.readString()
        // The boolean travels as 1 or 0, and any value other than 1 reads as false.
        isAdded = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeString(subName)
        parcel.writeValue(userType)
        parcel.writeString(label)
        parcel.writeSerializable(permissions)
        parcel.writeString(conversationId)
        parcel.writeInt(if (isAdded) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ChatUser> {
        override fun createFromParcel(parcel: Parcel) = ChatUser(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ChatUser>(size)
    }
}
