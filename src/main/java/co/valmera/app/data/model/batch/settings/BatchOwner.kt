/*
 * Declares an empty Serializable class with no fields or members.
 */
package co.valmera.app.data.model.batch.settings

import java.io.Serializable

class BatchOwner : Serializable
