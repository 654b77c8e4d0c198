package dk.galbeno.app

/**
 * Where a profile left off in one movie.
 */
data class PlaybackPosition(
    val movieId: Int,
    val positionSeconds: Long
)
