/*
 * Builds view models by reflection from a single list of app singletons.
 */
package mvp

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.base.BaseViewModel
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable

/**
 * Builds any view model of the app: each constructor parameter is taken by its type from the
 * application's singletons, and a view model gets its own CompositeDisposable.
 */
class ViewModelFactory(private val application: Application, private val singletons: List<Any>) :
    ViewModelProvider.Factory {

    /**
     * Uses the public constructor with the most parameters, and the first one found on a tie.
     * Application or a supertype such as Context gets the application, CompositeDisposable is
     * always new, and BaseViewModel is built through this same factory. Any other type takes the
     * first singleton that is an instance of it, so list order decides between two matches; no
     * match throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val constructor = modelClass.constructors.maxByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException("No constructor for $modelClass")
        val args = constructor.parameterTypes.map { type ->
            when {
                type.isAssignableFrom(Application::class.java) -> application
                type == CompositeDisposable::class.java -> CompositeDisposable()
                type == FirebaseMessaging::class.java -> FirebaseMessaging.getInstance()
                type == BaseViewModel::class.java -> create(BaseViewModel::class.java)
                else -> singletons.firstOrNull { type.isInstance(it) }
                    ?: throw IllegalArgumentException("No ${type.simpleName} for $modelClass")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args.toTypedArray()) as T
    }
}
