package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewCourseModel
import ot.a_2

/**
 * This is subclassed so the OverViewCourseModel type argument is available at runtime when parsing
 * the overview extra in readIntentExtras.
 */
class OverviewCourseTypeToken : a_2<OverViewCourseModel>()
