/*
 * Serializable record of an excluded path, with its reason and kind.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Excluded(
    val path: String,
    val reason: String,
    val kind: String,
    val fileCount: Int = 0,
)
