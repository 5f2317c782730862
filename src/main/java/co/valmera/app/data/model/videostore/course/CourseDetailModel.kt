/*
 * Parses a store course's detail page without annotations, so keys must equal the property names.
 * Validity comes either as a lifetime flag or as an expiry value and type pair. Batches nest a
 * tutor and resource counts, and the counts default to 0.
 */
package co.valmera.app.data.model.videostore.course

/** One store course as its detail page shows it: price, validity, its batches and, once bought, the receipt. */
class CourseDetailModel {
    var id: Int = 0
    var name: String? = null
    var description: String? = null
    var thumbnail: String? = null
    var price: Float = 0f
    var discount: Float = 0f
    var totalPayableAmount: Long = 0L
    var isPurchased: Int? = null
    var lifetime: Int? = null
    var expiryDateValue: Int? = null
    var expiryDateType: Int? = null
    var receiptDate: String? = null
    var receiptUrl: String? = null
    var tncUrl: String? = null
    var shareUrl: String? = null
    /**
     * Null, not empty, when the server sends no batches.
     */
    var batches: ArrayList<CourseDetailBatchModel>? = null

    /** A batch of the course with what it holds. */
    class CourseDetailBatchModel {
        var batchCode: String? = null
        var name: String? = null
        var course: String? = null
        var subject: String? = null
        var tutor: Tutor? = null
        var resources: Resources? = null
    }

    class Tutor {
        var name: String? = null
    }

    class Resources {
        var videos: Int = 0
        var files: Int = 0
        var tests: Int = 0
    }
}
