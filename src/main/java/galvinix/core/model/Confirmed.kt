package galvinix.core.model

import galvinix.core.parse.Fields
import kotlinx.serialization.Serializable

/** A confirmed set of fields for one id. */
@Serializable
data class Confirmed(
    val id: String,
    val fields: Fields,
    val url: String? = null,
    val source: String? = null,
    val note: String = "",
    val confirmedAt: String = "",
    val form: String? = null,
)
