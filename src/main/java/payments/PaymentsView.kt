package payments

import co.valmera.app.data.model.caretaker.GetTutorsModel

/** The fee payments hub, as its presenter answers it. */
interface PaymentsView : mvp.MvpPresenter {
    fun showTutors(getTutorsResponse: GetTutorsModel)
}
