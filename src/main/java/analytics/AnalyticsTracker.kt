package analytics

import com.google.gson.JsonObject

object AnalyticsTracker {
    /** The parameters of a course event: its type, whether it is mandatory, quantity, id and price. */
    fun buildEventParams(type: Int?, mandatory: String?, isQuantity: String?, courseId: String?, coursePrice: String?) =
        JsonObject().apply {
            addProperty("type", type)
            addProperty("mandatory", mandatory)
            addProperty("isQuantity", isQuantity)
            addProperty("courseId", courseId)
            addProperty("coursePrice", coursePrice)
        }
}
