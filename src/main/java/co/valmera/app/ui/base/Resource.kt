/*
 * Pairs a ResourceStatus with optional data and an optional error or exception. The companion
 * factories build one state each.
 */
package co.valmera.app.ui.base

import d9.ResourceStatus

data class Resource<T>(
    val status: ResourceStatus,
    val data: T?,
    val error: Error? = null,
    val exception: Exception? = null
) {
    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(ResourceStatus.SUCCESS, data, null,)
        }

        fun <T> loading(data: T? = null): Resource<T> {
            return Resource(ResourceStatus.LOADING, data, null)
        }

        fun <T> error(error: Error? = null, data: T? = null): Resource<T> {
            return Resource(ResourceStatus.ERROR, data, error)
        }

        /**
         * This also uses ERROR, with error left null. Code that reads only error will therefore
         * see null for these results.
         */
        fun <T> exception(exception: Exception? = null, data: T? = null): Resource<T> {
            return Resource(ResourceStatus.ERROR, data, null, exception)
        }

    }

}
