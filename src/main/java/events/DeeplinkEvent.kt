/*
 * Holds one deeplink model for the code that receives this event.
 */
package events

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

class DeeplinkEvent(val deeplink: DeeplinkModel)
