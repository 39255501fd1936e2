package com.dorrorio.model

/**
 * Small, rarely moving offsets that shift the clock to reduce static-pixel wear.
 */
object AntiBurnIn {
    /**
     * Path units are scaled by this, so each step is 0 or ±4 dp; Placement reserves the same room.
     */
    const val DISTANCE_DP = 4

    /**
     * One step per minute over ten steps, e.g. 125,000 ms gives index 2, offset (4, 4).
     */
    const val INTERVAL_MS = 60_000L

    private val path = listOf(
        Offset(0, 0), Offset(1, 0),
        Offset(1, 1), Offset(0, 1), Offset(-1, 1), Offset(-1, 0), Offset(-1, -1),
        Offset(0, -1), Offset(1, -1), Offset(1, 0)
    ).map { Offset(it.x * DISTANCE_DP, it.y * DISTANCE_DP) }

    /**
     * Returns the drift offset for an elapsed time, advancing one step along the
     * path per interval. When the setting is disabled the offset is always zero.
     */
    fun offset(elapsedMs: Long, enabled: Boolean): Offset =
        if (enabled) path[((elapsedMs.coerceAtLeast(0) / INTERVAL_MS) % path.size).toInt()]
        else Offset(0, 0)
}
