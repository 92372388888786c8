package galvinix.core

import galvinix.core.model.Candidate
import galvinix.core.model.Confidence
import galvinix.core.parse.Fields
import kotlinx.serialization.Serializable

/** One book as the caller sees it; [identified] is set only for identified books. */
@Serializable
data class Detection(
    val location: String,
    val locationKind: String,
    val status: DetectionStatus,
    val identified: Fields? = null,
    val form: String? = null,
    val confidence: Confidence,
    val candidates: List<Candidate> = emptyList(),
    val notes: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val durationSec: Double,
)
