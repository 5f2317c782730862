package utils

/** True once a count has come to [limit]. */
fun Int.hasReached(limit: Int) = this >= limit
