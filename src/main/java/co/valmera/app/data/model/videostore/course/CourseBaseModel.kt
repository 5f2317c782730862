/*
 * A store course card parsed without annotations, so JSON keys must equal the property names.
 * Flags such as isPurchased are nullable Ints; price and discount are Floats, while
 * totalPayableAmount is a Long defaulting to 0.
 */
package co.valmera.app.data.model.videostore.course

/** A store course as the course lists show it: price, discount, purchase state and a tag. */
class CourseBaseModel {
    var id: Int = 0
    var name: String? = null
    var thumbnail: String? = null
    var courseDescription: String? = null
    var faded: Int? = null
    var isNew: Int? = null
    var freeResources: Int? = null
    var price: Float = 0f
    var discount: Float = 0f
    var isPurchased: Int? = null
    var isReselling: Int? = null
    var isGlobal: Int? = null
    var isLifetime: Int? = null
    var expiresAt: String? = null
    var tag: Tag? = null

    // ---- course store ----
    var totalPayableAmount: Long = 0L
    var isOwn: Int? = null

    /** The label on a course's corner. */
    class Tag {
        var text: String? = null
        var color: String? = null
        var bgColor: String? = null
    }
}
