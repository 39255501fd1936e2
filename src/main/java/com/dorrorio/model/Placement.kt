package com.dorrorio.model

object Placement {
    /**
     * Calculates the overlay origin inside the screen margins from the corner,
     * the user offset and the anti-burn-in drift.
     */
    fun calculate(
        width: Int, height: Int, itemWidth: Int, itemHeight: Int, margin: Int,
        settings: ClockSettings, drift: Offset, density: Float
    ): Offset {
        // The on-screen frame the clock must stay inside. Max is floored at zero and min is
        // capped at max, so coerceIn never gets an inverted range. For example, width 100, item
        // 120 and margin 16 give max 0 and min 0.
        val maxX = (width - itemWidth - margin).coerceAtLeast(0)
        val maxY = (height - itemHeight - margin).coerceAtLeast(0)
        val minX = margin.coerceAtMost(maxX)
        val minY = margin.coerceAtMost(maxY)

        val userX = (settings.offsetX * density).toInt()
        val userY = (settings.offsetY * density).toInt()
        val driftMaxDp = if (settings.antiBurnIn) AntiBurnIn.DISTANCE_DP else 0
        val driftMax = (driftMaxDp * density).toInt()
        // Drift room is reserved inside the frame. It is capped at half the span, so the anchor
        // range below stays valid.
        val driftX = driftMax.coerceAtMost((maxX - minX) / 2)
        val driftY = driftMax.coerceAtMost((maxY - minY) / 2)
        val anchorX = (if (settings.corner.right) maxX - userX - driftX else minX + userX + driftX)
            .coerceIn(minX + driftX, maxX - driftX)
        val anchorY = (if (settings.corner.bottom) maxY - userY - driftY else minY + userY + driftY)
            .coerceIn(minY + driftY, maxY - driftY)
        val dx = (drift.x * density).toInt()
        val dy = (drift.y * density).toInt()
        // The final clamp keeps the drifted origin inside the frame.
        return Offset((anchorX + dx).coerceIn(minX, maxX), (anchorY + dy).coerceIn(minY, maxY))
    }
}
