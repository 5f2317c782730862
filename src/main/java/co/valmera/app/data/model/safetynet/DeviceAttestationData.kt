package co.valmera.app.data.model.safetynet

/** The device check's verdict with the text to show for it. */
class DeviceAttestationData(val verificationStatus: Int, val title: String?, val message: String?)
