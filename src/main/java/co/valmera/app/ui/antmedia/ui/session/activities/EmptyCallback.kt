/*
 * A shared no-op lambda for places that need a callback.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

val emptyCallback: () -> Unit = {}
