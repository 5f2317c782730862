/*
 * Screen contract for TaxDetailsPresenter, with a callback for saved fee settings.
 */
package fi

import co.valmera.app.data.model.payments.settings.FeeSettings

/** The tax and billing details screen, as its presenter answers it. */
interface TaxDetailsView : mvp.ScreenView {
    fun onSettingsUpdated(updatedFee: FeeSettings)
}
