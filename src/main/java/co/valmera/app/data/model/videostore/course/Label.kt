package co.valmera.app.data.model.videostore.course

import java.io.Serializable

class Label : Serializable
