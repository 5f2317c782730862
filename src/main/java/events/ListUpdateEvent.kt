package events

/** The live room's participant list changed; [count] is how many are in it now ([type] 0: the whole list). */
class ListUpdateEvent(val type: Int, val count: Int)
