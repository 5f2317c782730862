/*
 * Gson fills this entry. All four fields are Strings, the ids included, and each is null when its
 * key is absent. id and tutorId come from separate keys and can differ.
 */
package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A tutor whose chats the chat list can show: the list entry's id, the tutor's id, name and picture. */
class TutorListItemModel {
    @Expose @SerializedName("id") var id: String? = null
    @Expose @SerializedName("tutorId") var tutorId: String? = null
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
}
