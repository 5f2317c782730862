package co.valmera.app.data.model.batch.list

import java.io.Serializable

class BatchCoownerSettings : Serializable
