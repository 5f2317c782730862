/*
 * Plain holder of an event name and an attribute map, without Gson annotations.
 */
package co.valmera.app.data.model.event

/** An analytics event a store page reports: its name and attributes. */
class EventModel {
    var eventName: String? = null
    var attributes: HashMap<String, Any?>? = null
}
