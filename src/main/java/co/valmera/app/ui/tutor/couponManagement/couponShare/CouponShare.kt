/*
 * Shows the coupon_share layout, then injects the presenter and attaches this activity to it. It
 * has no other behaviour.
 */
package co.valmera.app.ui.tutor.couponManagement.couponShare

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import javax.inject.Inject
import couponshare.MvpPresenter

 class CouponShare : BaseActivity() {

    @Inject
    lateinit var presenter: MvpPresenter<Any>

    /**
     * Injection must come first, because the lateinit presenter is unset until inject runs.
     */
    fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_share)
        injectDependencies()
    }

}
