/*
 * Pairs a stream URL with its integer stream ID.
 */
package dk.galbeno.app

data class StreamTicket(
    val url: String,
    val streamId: Int
)
