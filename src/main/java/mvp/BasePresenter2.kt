/*
 * Binds a presenter to a view of type V and returns a non-null UserBaseModel.
 */
package mvp

import co.valmera.app.data.model.base.UserBaseModel

/** A presenter as its screen sees it through an interface. */
interface BasePresenter2<V : MvpView> {
    fun onAttach(view: V)
    fun onDetach()
    fun getCurrentUser(): UserBaseModel
}
