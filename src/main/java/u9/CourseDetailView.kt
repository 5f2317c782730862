/*
 * Declares the presenter-to-view calls for the recipient pickers. Every callback has an empty
 * default body, so a view that implements this interface overrides only the calls it handles and
 * silently ignores the rest.
 */
package u9

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import mvp.ScreenView

/**
 * The recipient pickers as their presenter sees them: the picker takes the filters and the users
 * a page at a time; the all-filters screen takes the filters' choices only.
 */
interface CourseDetailView : ScreenView {
    fun onFiltersLoadedForView(isToUpdateFilters: Boolean, filtersData: FiltersData) {}

    fun onUsersLoadedForView(isRefreshing: Boolean, users: ArrayList<ChatUser>, totalCount: Int,
                             maxRecipientAllowed: Int, isApply: Boolean) {}

    fun finishWithResult() {}

    fun onFiltersFetched(showInitialLoader: Boolean, data: FiltersData) {}

    fun onUsersFetched(showInitialLoader: Boolean, userList: ArrayList<ChatUser>, adapterId: Int,
                       totalCount: Int, stopBroadcast: Boolean) {}

    fun onNoUsersFound() {}
}
