package viewmodel

import android.app.Application
import co.valmera.app.ui.base.BaseViewModel
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The live room's model: the session, its stream, polls, hand raises and chat. */
class LiveSessionViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable)
