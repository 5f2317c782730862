/*
 * Keeps the device check's latest verdict in one live value; screens observe it through a
 * read-only view.
 */
package utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.safetynet.DeviceAttestationData

/** The device check's latest verdict; screens observe it. */
object AttestationHelper {
    private val attestation = MutableLiveData<DeviceAttestationData>()

    fun getAttestationLiveData(): LiveData<DeviceAttestationData> = attestation

}
