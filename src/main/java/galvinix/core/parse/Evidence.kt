/*
 * Holds one serializable record that pairs a source, a pattern and fields.
 */
package galvinix.core.parse

import kotlinx.serialization.Serializable

/**
 * Leftover and notes default to empty, so callers may omit them.
 */
@Serializable
data class Evidence(
    val source: Source,
    val pattern: String,
    val fields: Fields,
    val leftover: String = "",
    val notes: List<String> = emptyList(),
)
