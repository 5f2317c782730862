package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Empty click callback for spots that need a listener but no action.
 */
val NoOpClickListener: () -> Unit = {}
