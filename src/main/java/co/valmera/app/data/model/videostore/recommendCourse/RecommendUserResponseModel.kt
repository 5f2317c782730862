/*
 * Maps the answer of fetchRecommendUsers: the data object holds the page's RecommendUser rows and
 * a count, and either is null when its key is absent.
 */
package co.valmera.app.data.model.videostore.recommendCourse

/** One page of the users a course can be recommended to, with how many there are. */
class RecommendUserResponseModel {
    var data: RecommendUserResponse? = null

    class RecommendUserResponse {
        var list: ArrayList<RecommendUser>? = null
        var count: Int? = null
    }
}
