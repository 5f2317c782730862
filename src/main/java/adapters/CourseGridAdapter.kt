package adapters

import android.content.Context
import co.valmera.app.data.model.videostore.course.CourseBaseModel

/** The store courses for the grid setting: the same cards as the list. */
class CourseGridAdapter(context: Context, courses: ArrayList<CourseBaseModel>, listener: CourseItemListener) :
    CourseListAdapter(context, courses, listener)
