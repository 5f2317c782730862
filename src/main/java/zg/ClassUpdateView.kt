/*
 * Callbacks for the class edit screen: data loaded, a saved update, the end of loading, and
 * errors.
 */
package zg

import mvp.MvpView

/** The edit-class screen, told when its data is in and when the server has saved the class. */
interface ClassUpdateView : MvpView {
    fun onTimingsLoaded()
    fun onSubjectsLoaded()
    fun onFacultiesLoaded()
    fun onUpdateSuccess()
    fun onLoadingDone()
    fun onError(message: String?)
}
