package utils

/** Whether a running count has come to limit. */
fun Int.hasReached(limit: Int) = this >= limit
