/*
 * One section of a test; marks are nullable, so absent marks stay distinct from zero.
 */
package co.valmera.app.data.model.tests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A section of a defined test: its name and its marks. */
class TestSections {
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("marks") var marks: Int? = null
}
