/*
 * A plain holder of bundle courses: id and price start at zero, the list at null.
 */
package co.valmera.app.data.model.bundlerecommendation

/** The courses offered with a course as a bundle. */
class BaseBundleModel {
    var courses: ArrayList<BundleCourse>? = null

    class BundleCourse {
        var id: Int = 0
        var name: String? = null
        var price: Long = 0L
    }
}
