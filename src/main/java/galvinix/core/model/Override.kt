package galvinix.core.model

import galvinix.core.parse.Fields
import kotlinx.serialization.Serializable

/** A logged human decision. */
@Serializable
data class Override(val id: String, val fields: Fields, val note: String = "")
