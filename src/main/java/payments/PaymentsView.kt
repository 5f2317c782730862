/*
 * Receives the tutors whose fees the signed-in user may view, from fetchTutors.
 */
package payments

import co.valmera.app.data.model.caretaker.GetTutorsModel

/** The fee payments hub, as its presenter answers it. */
interface PaymentsView : mvp.ScreenView {
    fun showTutors(getTutorsResponse: GetTutorsModel)
}
