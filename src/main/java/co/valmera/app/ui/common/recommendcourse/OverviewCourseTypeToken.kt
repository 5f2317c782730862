/*
 * Captures the generic OverViewCourseModel type so Gson can deserialize JSON into it.
 */
package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewCourseModel
import com.google.gson.reflect.TypeToken

class OverviewCourseTypeToken : TypeToken<OverViewCourseModel>()
