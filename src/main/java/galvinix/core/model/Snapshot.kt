/*
 * Serializable record of one scan: its root, its scan time and its file entries.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * None of these fields has a default, so decoding fails if any of them is missing.
 */
@Serializable
data class Snapshot(
    val root: String,
    val scannedAt: String,
    val files: List<FileEntry>
)
