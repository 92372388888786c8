package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * A chapter spanning from [start] to [end], with an optional title.
 */
@Serializable
data class Chapter(
    val start: Double,
    val end: Double,
    val title: String?,
)
