package co.valmera.app.data.model.liveClasses

import java.io.Serializable

class CreditsExhaustedMessage : Serializable
