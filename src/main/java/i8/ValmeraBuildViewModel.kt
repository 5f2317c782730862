/*
 * postAction sets the LiveData value directly, so it must be called on the main thread. Observers
 * of actionResult receive one ActionResult per call.
 */
package i8

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Carries out the environment screen's actions: UPDATE is valid when the base URL is empty or a
 * web address; DELETE removes the saved config file.
 */
class ValmeraBuildViewModel(private val environment: EnvironmentManager) : ViewModel() {

    /**
     * The action is echoed back so an observer can tell which action the result belongs to.
     */
    class ActionResult(private val action: String, private val valid: Boolean) {
        fun getAction() = action
        fun isValid() = valid
    }

    private val result = MutableLiveData<ActionResult>()
    /**
     * The mutable holder stays private, and the view sees only this read-only LiveData.
     */
    val actionResult: LiveData<ActionResult> = result

    fun postAction(action: String) {
        result.value = when (action) {
            "UPDATE" -> environment.getEnvConfig().baseUrl.let { ActionResult(action, it.isEmpty() || it.toHttpUrlOrNull() != null) }
            "DELETE" -> ActionResult(action, environment.deleteConfig())
            else -> ActionResult(action, false)
        }
    }
}
