/*
 * An empty Serializable type with no fields of its own.
 */
package co.valmera.app.data.model.peerchallenge

import java.io.Serializable

class ScoreBoardSummary : Serializable
