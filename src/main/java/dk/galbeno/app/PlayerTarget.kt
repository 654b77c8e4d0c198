package dk.galbeno.app

/**
 * What the player screen plays; without a profile id no progress is saved.
 */
data class PlayerTarget(
    val movie: GalbeNoMovie,
    val url: String,
    val startPositionSeconds: Long,
    val playbackToken: Int,
    val profileId: Int?,
    val durationSeconds: Long?
)
