/*
 * Has no fields: its arrival alone is the signal.
 */
package rj

class StudentsRefreshEvent
