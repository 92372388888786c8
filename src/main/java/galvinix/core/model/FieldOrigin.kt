package galvinix.core.model

import galvinix.core.parse.Source
import kotlinx.serialization.Serializable

/**
 * Where a metadata field's value came from.
 */
@Serializable
data class FieldOrigin(
    val field: String,      // field name, e.g. "Title", "Author"
    val source: Source,     // which source family produced it
    val pattern: String,    // human-readable label of the pattern or tag that matched
    val agreeing: Int = 1,  // number of sources that agreed on the value
)
