/*
 * A tab pairing a type key with its label; component1 and component2 let callers write val (type,
 * name) = tab.
 */
package co.valmera.app.data.model.tabs

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A tab: its type key and the name it shows. */
class StudyMaterialTabModel(type: String? = null, name: String? = null) {
    @Expose @SerializedName("type") var type: String? = type
    @Expose @SerializedName("tabName") var tabName: String? = name

    // ---- free resources ----
    operator fun component1() = type
    operator fun component2() = tabName
}
