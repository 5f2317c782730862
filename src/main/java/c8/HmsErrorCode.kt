/*
 * Two sources: a standard SDK error, and a camera switch.
 */
package c8

/** Where in the live room an error of the live SDK came from, as its crash report names it. */
enum class HmsErrorCode {
    HMS_STANDARD_ERR,
    HMS_ERR_SWITCH_CAMERA
}
