/*
 * Carries the entity whose live session is ending or being left, with a toString that spells out
 * both fields.
 */
package events

/** A live session held for an entity (a course or batch, by [entityName]) with its id, as ending or leaving it names it. */
class LiveEntityEvent(val entityName: String?, val entityId: Int?) {
    override fun toString() = "LiveEntityEvent(entityName=$entityName, entityId=$entityId)"
}
