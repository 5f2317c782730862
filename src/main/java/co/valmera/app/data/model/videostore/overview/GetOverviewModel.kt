/*
 * Maps the checkout overview of a course from JSON by plain property names, since no field carries
 * @SerializedName. OverViewCourseModel groups a detail block, a price block and the list of
 * billing states, and the other nested classes are the parts it points to. fetchStoreSavedState
 * reads a single States on its own. Kotlin nested classes hold no reference to an outer instance,
 * so each can be built alone. GetOverviewModel itself has no fields.
 */
package co.valmera.app.data.model.videostore.overview

/** A course's overview as the checkout reads it: its details, price and the states to bill in. */
class GetOverviewModel {

    class OverViewCourseModel {
        var details: OverviewCourseDetailModel? = null
        var priceDetails: PriceDetails? = null
        var states: ArrayList<States>? = null
    }

    class OverviewCourseDetailModel {
        var id: Int? = null
        var name: String? = null
        var description: String? = null
        var thumbnail: String? = null
        /**
         * Non-null with a 0f default, so a detail block with no discount key reads as no discount
         * instead of null.
         */
        var discount: Float = 0f
        var label: Label? = null
        var tag: Tag? = null
    }

    class PriceDetails {
        var coursePrice: Long? = null
        var totalAmount: Long? = null
    }

    class Label {
        var text: String? = null
        var iconUrl: String? = null
    }

    class Tag {
        var text: String? = null
    }

    /** A state the purchase is billed in. */
    class States {
        var id: Int? = null
        var name: String? = null
    }
}
