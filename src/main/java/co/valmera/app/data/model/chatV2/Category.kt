package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An interest category; hasSubCategory 1 when it has sub-categories to choose from. */
data class Category(
    @Expose @SerializedName("id") var id: Int? = null,
    @Expose @SerializedName("name") var name: String? = null,
    @Expose @SerializedName("hasSubCategory") var hasSubCategory: Int? = null
)
