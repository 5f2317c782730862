package co.valmera.app.ui.common.appSharability.data

/** An invitation to share the app: the text to share and the link it carries. */
class AppSharingData(val message: String? = null, val link: String? = null)
