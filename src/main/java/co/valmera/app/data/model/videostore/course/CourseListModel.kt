/*
 * Wraps one page of courses; totalCount is the overall count, and it is 0 when absent.
 */
package co.valmera.app.data.model.videostore.course

/** One page of store courses. */
class CourseListModel {
    var courseList: CourseList = CourseList()

    class CourseList {
        var courses: ArrayList<CourseBaseModel>? = null

        // ---- course store ----
        var totalCount: Int = 0
        var categoryIdHeader: String? = null
    }
}
