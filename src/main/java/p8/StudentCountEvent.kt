package p8

/** How many students are in the live room; [type] says which count (0: the students present). */
class StudentCountEvent(val type: Int, val count: Int)
