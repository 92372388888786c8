/*
 * Classifies a file name by its lowercased final extension, either into a FileKind or as a
 * temporary file. The extension sets are tested in a fixed order, and anything unmatched becomes
 * OTHER.
 */
package galvinix.core.model

object FileKinds {
    val AUDIO = setOf("m4b","mp3","m4a","flac","opus","ogg","oga","mp4","aac","wma","aiff","aif","wav",
        "webm","webma","mka","awb","caf","mpg","mpeg")
    val EBOOK = setOf("epub","pdf","mobi","azw3","cbr","cbz")
    val IMAGE = setOf("png","jpg","jpeg","webp")
    val TEXT = setOf("txt","nfo","cue")
    val METADATA = setOf("opf","abs","xml","json")
    val PLAYLIST = setOf("m3u","m3u8")
    val TEMP = setOf("part","tmp","crdownload","download","bak","old","temp","tempfile","tempfile~")

    fun of(name: String): FileKind {
        // A name with no dot gives an empty extension and maps to OTHER. For example,
        // "Book.Part1.MP3" yields "mp3" and so AUDIO.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            in AUDIO -> FileKind.AUDIO
            in EBOOK -> FileKind.EBOOK
            in IMAGE -> FileKind.IMAGE
            in TEXT -> FileKind.TEXT
            in METADATA -> FileKind.METADATA
            in PLAYLIST -> FileKind.PLAYLIST
            else -> FileKind.OTHER
        }
    }

    /**
     * Separate from of(): "x.mp3.part" counts as temporary here but is OTHER there, since only the
     * last extension counts.
     */
    fun isTemp(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in TEMP
    }
}
