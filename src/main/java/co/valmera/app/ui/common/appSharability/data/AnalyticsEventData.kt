package co.valmera.app.ui.common.appSharability.data

/** What a share is tracked as: the feature shared and where from. */
data class AnalyticsEventData(val feature: String?, val source: String?)
