/*
 * The three states a loaded resource can be reported in.
 */
package d9

enum class ResourceStatus { SUCCESS, LOADING, ERROR }
