/*
 * One callback, given the tapped course model by the list adapters.
 */
package adapters

import co.valmera.app.data.model.videostore.course.CourseBaseModel

/** A tap on a store course of a list. */
interface CourseItemListener {
    fun onCourseClick(courseBaseModel: CourseBaseModel)
}
