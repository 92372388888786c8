package galvinix.core

import kotlinx.serialization.Serializable

/** Per-book outcome in the result. */
@Serializable
enum class DetectionStatus { IDENTIFIED, CANDIDATES, UNKNOWN }
