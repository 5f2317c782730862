package model

/** The hand raise stages under the name some of the room's code reads them by. */
typealias HandRaiseStatus = handraise.HandRaiseState
