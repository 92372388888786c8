package galvinix.core.model

import galvinix.core.parse.Evidence
import galvinix.core.parse.Fields
import kotlinx.serialization.Serializable

/**
 * One book's outcome: the settled fields, how sure the engine is and why, the evidence behind
 * it, and where the book is on disk. Discovery fills [candidates] and [discoveryNotes] later.
 */
@Serializable
data class BookResult(
    val id: String,
    val dir: String,
    val isSingleFile: Boolean,
    val fileCount: Int,
    val durationSec: Double,
    val fields: Fields,
    val status: Status,
    val confidence: Confidence,
    val reason: String,
    val origins: List<FieldOrigin> = emptyList(),
    val conflicts: List<String> = emptyList(),
    val evidence: List<Evidence> = emptyList(),
    val candidates: List<Candidate> = emptyList(),
    val language: String,
    val canonicalPath: String,
    val splitFrom: String? = null,
    /** Root-relative paths of the audio files. */
    val files: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val discoveryNotes: List<String> = emptyList(),
    /** The file path or the folder, as [locationKind] ("file" or "dir") says. */
    val location: String,
    val locationKind: String,
    /** Root-relative paths of the files beside the audio. */
    val others: List<String> = emptyList(),
    /** The form of the copy on disk (see [Forms]), when it is not the full work. */
    val form: String? = null,
)
