package galvinix.core.report

import kotlinx.serialization.Serializable

/** A series name and the optional position within that series. */
@Serializable
data class OracleSeries(
    val name: String,
    val seq: String? = null,
)
