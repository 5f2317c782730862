/*
 * Decorates RxJava2's stock call adapter so that Observable, Single and Completable results from
 * Retrofit interfaces fail with RetrofitException. get asks the stock factory first and wraps the
 * adapter it returns; adapt converts each error on its way to subscribers.
 */
package co.valmera.app.data.network.retrofit

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.Type

/** RxJava calls whose errors arrive as RetrofitException. */
class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {
    private val original = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        @Suppress("UNCHECKED_CAST")
        val wrapped = original.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        return object : CallAdapter<Any, Any> {
            override fun responseType(): Type = wrapped.responseType()

            /**
             * Any other type the stock adapter yields, such as Flowable or Maybe, passes through
             * unchanged and keeps its original error classes.
             */
            override fun adapt(call: Call<Any>): Any = when (val result = wrapped.adapt(call)) {
                is Observable<*> -> result.onErrorResumeNext { t: Throwable -> Observable.error(RetrofitException.from(t)) }
                is Single<*> -> result.onErrorResumeNext { t: Throwable -> Single.error(RetrofitException.from(t)) }
                is Completable -> result.onErrorResumeNext { t: Throwable -> Completable.error(RetrofitException.from(t)) }
                else -> result
            }
        }
    }
}
