/*
 * Implemented by whoever starts a file download and waits on it.
 */
package callbacks

/** Hears how a file download ended: the saved file's path, or the error. */
interface FileDownloadCallback {
    fun onError(errorMessage: String)
    fun onSuccess(path: String)
}
