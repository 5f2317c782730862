/*
 * Hands out the Rx schedulers: Schedulers.io for blocking work and the Android main thread for
 * results. Both methods are open, so a subclass can replace them.
 */
package schedulers

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Work runs on io(); results are handed back on ui(), the main thread. */
open class SchedulerProvider {
    open fun io(): Scheduler = Schedulers.io()

    open fun ui(): Scheduler = AndroidSchedulers.mainThread()
}
