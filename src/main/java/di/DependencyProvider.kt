/*
 * Holds one instance, made on the first get() through lazy's default synchronized initialisation.
 */
package di

/** The one provider the live room's helpers share for what they depend on. */
class DependencyProvider private constructor() {
    companion object {
        private val instance by lazy { DependencyProvider() }

        @JvmStatic
        fun get() = instance
    }
}
