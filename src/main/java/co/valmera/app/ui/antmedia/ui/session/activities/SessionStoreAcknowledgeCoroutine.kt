/*
 * Holds one set of metadata values and applies them to the activity when invoked.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.hms.HMSMetaDataValues

internal class SessionStoreAcknowledgeCoroutine(private val activity: HMSLiveClassActivity, private val values: HMSMetaDataValues) {

    suspend operator fun invoke() {
        this@SessionStoreAcknowledgeCoroutine.activity.applyMetaDataValues(values)
    }

}
