package dk.galbeno.app

/**
 * A movie in the library, shown as its title with the year in parentheses when there is one.
 */
data class GalbeNoMovie(
    val id: Int,
    val title: String,
    val year: Int?,
    val durationSeconds: Long?
) {
    /**
     * The home screen shows this string on every movie card.
     */
    override fun toString() = title + (year?.let { " ($it)" } ?: "")
}
