/*
 * Forwards session store metadata straight to handleMetaDataChange and adds no handling of its
 * own.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.hms.HMSMetaDataValues

internal fun LiveSessionActivity.showSessionStorePostAcknowledgements(it: HMSMetaDataValues) {
    handleMetaDataChange(it)
}
