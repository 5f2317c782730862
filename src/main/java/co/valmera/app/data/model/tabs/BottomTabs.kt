package co.valmera.app.data.model.tabs

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A home tab as the server orders it: the screen it shows, its name and icons, and its flags. */
data class BottomTabs(
    @Expose @SerializedName("name") var name: String? = null,
    @Expose @SerializedName("screen") var screen: String? = null,
    @Expose @SerializedName("query") var query: String? = null,
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null,
    @Expose @SerializedName("selectedImageUrl") var selectedImageUrl: String? = null,
    @Expose @SerializedName("isHighlighted") var isHighlighted: Int? = null,
    @Expose @SerializedName("isNew") var isNew: Int? = null,
    @Expose @SerializedName("hasStoreCards") var hasStoreCards: Boolean = false,
    @Expose @SerializedName("showSearchView") var showSearchView: Boolean = false,
    @Expose @SerializedName("refTabCategoryId") var refTabCategoryId: String? = null
)
