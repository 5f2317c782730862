/*
 * Builder needs both the module and the app component; build throws NullPointerException if either
 * was not set. inject gives a chat service a new ChatMessageUploadPresenter over the component's
 * data manager.
 */
package m8

import co.valmera.app.ui.common.chat.SendChatMessageService
import component.AppComponent
import m9.ChatMessageUploadPresenter
import module.EditPosterBinding

/**
 * Hand-written component for background services: built from the app's component with the
 * service's module, it sets the service's @Inject fields.
 */
class ErrorLogger private constructor(val module: EditPosterBinding, private val parent: AppComponent) {

    // ---- chat ----
    fun inject(service: SendChatMessageService) {
        // Each call creates a fresh presenter; nothing is shared between services.
        service.presenter = ChatMessageUploadPresenter(parent.dataManager())
    }

    class Builder {
        private var module: EditPosterBinding? = null
        private var parent: AppComponent? = null

        fun editPosterBinding(module: EditPosterBinding) = apply { this.module = module }
        fun applicationComponent(component: AppComponent) = apply { parent = component }
        /**
         * The !! checks are where an unset module or component fails.
         */
        fun build() = ErrorLogger(module!!, parent!!)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
