/*
 * Holds no fields; instances only carry the Serializable marker.
 */
package co.valmera.app.data.model.dynamiccards

import java.io.Serializable

class CTAModel : Serializable
