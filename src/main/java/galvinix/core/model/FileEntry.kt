package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * One file under the book root, as known to the catalog.
 *
 * [relPath] uses forward slashes and is relative to the book root.
 */
@Serializable
data class FileEntry(
    val relPath: String,
    val size: Long,
    val mtime: Long,
    val kind: FileKind,
    val audio: AudioInfo? = null,
    val text: String? = null,
) {
    /** File name portion of [relPath] (after the last '/'). */
    val name: String get() = relPath.substringAfterLast('/')

    /** Parent directory portion of [relPath], "" for files directly under the root. */
    val dir: String get() = if (relPath.contains('/')) relPath.substringBeforeLast('/') else ""

    /** Lowercased extension of [name], "" when the file has none (e.g. a bare "playlist"). */
    val extension: String get() = name.substringAfterLast('.', "").lowercase()
}
