/*
 * Wraps DependencyProvider.get() as a no-argument function that looks the provider up on every
 * call.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import di.DependencyProvider

object DependencyProviderSupplier : () -> DependencyProvider {
    override fun invoke() = DependencyProvider.get()
}
