package galvinix.core.group

import galvinix.core.model.FileEntry

/**
 * Order the files of one book so the chapters play in the right sequence.
 *
 * Files are ordered by disc, then by track number, then by a numeric-aware
 * path sort (so `Chapter 2` sorts before `Chapter 10`).
 *
 * The disc number comes from the tags when every file has one and they form a
 * sane sequence, otherwise from the folder or file name under the same rule;
 * if neither qualifies, discs are ignored. The track number comes from the
 * tags unless the file names yield more distinct numbers.
 */
object TrackOrder {

    fun sort(files: List<FileEntry>): List<FileEntry> {
        if (files.size < 2) return files

        // "3/12" style tags keep only the part before the slash; a missing or non-numeric tag
        // becomes null.
        val metaTrack = files.map { it.audio?.tags?.get("track")?.substringBefore('/')?.trim()?.toIntOrNull() }
        val metaDisc = files.map {
            it.audio?.tags?.let { t -> t.firstNonBlank("disc", "discnumber", "disk", "tpos") }
                ?.substringBefore('/')?.trim()?.toIntOrNull()
        }
        val nameDisc = files.map { f ->
            DISC_DIR.find(f.dir.substringAfterLast('/'))?.groupValues?.get(2)?.toIntOrNull()
                ?: DISC_IN_NAME.find(f.name)?.groupValues?.get(2)?.toIntOrNull()
        }
        val nameTrack = files.map { f ->
            NUMBER.find(DISC_IN_NAME.replace(f.name.substringBeforeLast('.'), " "))?.value?.toIntOrNull()
        }

        // A reading is only usable when it covers every file and runs sequentially.
        fun List<Int?>.usable() = all { it != null } && filterNotNull().distinct().sorted()
            .let { s -> s.zipWithNext().all { (a, b) -> b - a <= 1 } }

        val disc = when {
            // Tag discs win only when every file has one and the distinct values have no gaps,
            // e.g. 1,1,2,3 passes but 1,3 does not.
            metaDisc.usable() -> metaDisc
            nameDisc.usable() -> nameDisc
            else -> null
        }
        // Track reading: tags beat the filename, unless the filenames carry
        // more distinct track numbers than the tags do.
        val nameMoreComplete = nameTrack.filterNotNull().distinct().size > metaTrack.filterNotNull().distinct().size
        val track = if (nameMoreComplete) nameTrack else metaTrack

        return files.indices.sortedWith(Comparator { a, b ->
            val c = (disc?.get(a) ?: 0).compareTo(disc?.get(b) ?: 0)
            if (c != 0) return@Comparator c
            val ta = track[a]; val tb = track[b]
            // Files with no track number sort after every numbered file on the same disc and fall
            // back to the path order among themselves.
            val tc = (ta ?: Int.MAX_VALUE).compareTo(tb ?: Int.MAX_VALUE)
            if (tc != 0) return@Comparator tc
            naturalCompare(files[a].relPath, files[b].relPath)
        }).map { files[it] }
    }

    private fun Map<String, String>.firstNonBlank(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { k -> get(k)?.takeIf { it.isNotBlank() } }

    // "CD1", "Disc 2" — when the part marker sits in the NAME,
    // group 2 is the disc number.
    private val DISC_IN_NAME = Regex("""\b(disc|cd)\s?(\d\d?)\b""", RegexOption.IGNORE_CASE)

    // A FOLDER named like "CD3", "Disk 1", "Disc01"; group 2 is the disc number.
    // Anchored, so "Disc 2 The Resurrection" (a chapter TITLE that happens to begin
    // with a disc) is never mistaken for the part it sits in.
    private val DISC_DIR = Regex("""^(cd|dis[ck])\s*(\d{1,3})$""", RegexOption.IGNORE_CASE)

    private val NUMBER = Regex("""\d{1,4}""")

    /** Case-insensitive, digit-aware path comparison. `"File 2"` < `"File 10"`. */
    fun naturalCompare(a: String, b: String): Int {
        var i = 0; var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]; val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                val si = i; val sj = j
                while (i < a.length && a[i].isDigit()) i++
                while (j < b.length && b[j].isDigit()) j++
                val na = a.substring(si, i).trimStart('0')
                val nb = b.substring(sj, j).trimStart('0')
                // Runs of digits are compared by value: after leading zeros are stripped, a
                // shorter run is the smaller number, so "007" equals "7" and "9" < "10" without
                // parsing, which also avoids overflow on long digit runs.
                if (na.length != nb.length) return na.length - nb.length
                val c = na.compareTo(nb)
                if (c != 0) return c
            } else {
                val c = ca.lowercaseChar().compareTo(cb.lowercaseChar())
                if (c != 0) return c
                i++; j++
            }
        }
        // When one string is a prefix of the other, the shorter one sorts first.
        return (a.length - i) - (b.length - j)
    }
}
