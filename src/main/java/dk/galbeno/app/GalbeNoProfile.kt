package dk.galbeno.app

/**
 * A viewer profile of the logged-in user; a child profile carries the highest age it may see.
 */
data class GalbeNoProfile(
    val id: Int,
    val name: String,
    val type: String,
    val maxAge: Int?
) {
    /**
     * Only the name is shown, both on the profile cards and in the home title.
     */
    override fun toString() = name
}
