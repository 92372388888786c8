package galvinix.core.probe

/**
 * MP4/M4B metadata reader: duration from `moov/mvhd`,
 * title/author/cover from the iTunes-style `moov/udta/meta/ilst` atoms.
 *
 * Every file is treated as hostile: atom payloads larger than
 * [MAX_LEAF_BYTES] are never read into memory.
 *
 * Everything here returns an empty [Mp4Meta] (or null) rather than throwing.
 */
object Mp4Info {

    /** Cap for any atom payload read into memory. */
    private const val MAX_LEAF_BYTES = 4 * 1024 * 1024

    /** ilst item fourcc (raw 4 bytes, latin-1) -> canonical tag key. */
    private val KEYS: Map<String, String> = mapOf(
        "\u00A9nam" to "title", // ©nam
        "\u00A9ART" to "artist", // ©ART
        "\u00A9alb" to "album", // ©alb
        "aART" to "album_artist",
        "\u00A9wrt" to "composer", // ©wrt
        "\u00A9gen" to "genre", // ©gen
        "\u00A9day" to "date", // ©day
        "\u00A9cmt" to "comment", // ©cmt
        "desc" to "description",
        "ldes" to "description",
        "\u00A9nrt" to "narrator", // ©nrt
        "\u00A9pub" to "publisher", // ©pub
        "cprt" to "copyright",
        "\u00A9too" to "encoder", // ©too
        "trkn" to "track",
        "disk" to "disc",
    )

    /** Never throws. A file that is not a parseable MP4 yields [Mp4Meta.EMPTY]. */
    fun parse(ra: RandomAccess): Mp4Meta = try {
        parseOrThrow(ra)
    } catch (_: Exception) {
        Mp4Meta.EMPTY
    }

    private fun parseOrThrow(ra: RandomAccess): Mp4Meta {
        val top = Mp4Chapters.children(ra, 0, ra.size)
        // Rejects files whose first top-level atom is not a known MP4 box type before looking for
        // moov.
        if (top.isEmpty() || top.first().type !in setOf("ftyp", "moov", "wide", "free", "skip")) {
            return Mp4Meta.EMPTY
        }
        val moov = top.firstOrNull { it.type == "moov" } ?: return Mp4Meta.EMPTY
        val moovKids = Mp4Chapters.children(ra, moov.payload, moov.end)

        val duration = moovKids.firstOrNull { it.type == "mvhd" }?.let { mvhd ->
            val f = payload(ra, mvhd)
            // Version 1 mvhd has 64-bit creation/modification times, so timescale sits at +20 and
            // duration (u64) at +24. Version 0 uses 32-bit fields, putting them at +12 and +16.
            // Example: timescale 1000 and duration 3600000 give 3600.0 seconds.
            val (timescale, duration) = if (f.u8(0) == 1) f.u32(20) to f.u64(24) else f.u32(12) to f.u32(16)
            // A zero timescale or duration yields null rather than a division by zero or a
            // 0-second book.
            if (timescale > 0 && duration > 0) duration.toDouble() / timescale else null
        }

        val tags = LinkedHashMap<String, String>()
        var cover = false
        ilst(ra, moovKids)?.let { list ->
            items(ra, list.payload, list.end).forEach { item ->
                if (item.type == "covr") {
                    // Only the presence of cover art is recorded. The bytes are fetched later
                    // through picture.
                    cover = true
                    return@forEach
                }
                val key = KEYS[item.type] ?: return@forEach
                val data = items(ra, item.payload, item.end).firstOrNull { it.type == "data" }
                    ?: return@forEach
                // The first occurrence of a key wins, so when both desc and ldes exist, whichever
                // atom comes first supplies description.
                dataValue(payload(ra, data), item.type)?.let { tags.putIfAbsent(key, it) }
            }
        }
        return Mp4Meta(duration, tags, cover)
    }

    /** `moov/udta/meta/ilst` - note `meta` carries a 4-byte version/flags prefix before its children. */
    private fun ilst(ra: RandomAccess, moovKids: List<Mp4Chapters.Atom>): Mp4Chapters.Atom? {
        val udta = moovKids.firstOrNull { it.type == "udta" } ?: return null
        val meta = Mp4Chapters.children(ra, udta.payload, udta.end).firstOrNull { it.type == "meta" } ?: return null
        return Mp4Chapters.children(ra, meta.payload + 4, meta.end).firstOrNull { it.type == "ilst" }
    }

    /** The cover image bytes (first `covr` data atom, <= [maxBytes]), or null. */
    internal fun picture(ra: RandomAccess, maxBytes: Int): ByteArray? = try {
        val ilst = ilst(ra, Mp4Chapters.children(ra, 0, ra.size)
            .firstOrNull { it.type == "moov" }
            ?.let { Mp4Chapters.children(ra, it.payload, it.end) }
            ?: emptyList())
        val covr = ilst?.let { list -> items(ra, list.payload, list.end).firstOrNull { it.type == "covr" } }
        val data = covr?.let { items(ra, it.payload, it.end).firstOrNull { c -> c.type == "data" } }
        data?.let {
            // The data payload begins with 4 bytes of type flags and a 4-byte locale. A
            // payloadSize of 1008 leaves 1000 image bytes.
            val len = it.payloadSize - 8 // strip data flags + locale
            // A short read at end of file is rejected instead of returning a truncated image.
            if (len in 1..maxBytes) ra.read(it.payload + 8, len).takeIf { b -> b.size == len } else null
        }
    } catch (_: Exception) {
        null
    }

    /** Decode a `data` atom: flags at +1..3, payload from +8. */
    private fun dataValue(f: Fields, item: String): String? {
        // Oversized payloads arrive as empty Fields, so they end here as null.
        if (f.size <= 8) return null
        return when (item) {
            "trkn", "disk" -> {
                // 8 bytes at +8: [0,0, number:u16, total:u16, ...]
                val n = f.u16(10)
                val total = f.u16(12)
                when {
                    n == 0 -> null
                    total > 0 -> "$n/$total"
                    else -> n.toString()
                }
            }
            else -> {
                // Type flag 1 marks UTF-8 text. Other types, such as integers or images, are
                // skipped.
                if (f.u24(1) != 1) return null // we only handle UTF-8
                String(f.slice(8, f.size - 8), Charsets.UTF_8).trimEnd('\u0000').trim().ifBlank { null }
            }
        }
    }

    private fun payload(ra: RandomAccess, a: Mp4Chapters.Atom): Fields =
        if (a.payloadSize > MAX_LEAF_BYTES) Fields(ByteArray(0)) else Fields(ra.read(a.payload, a.payloadSize))

    /** Direct children of a container region (32-bit size framing only). */
    private fun items(ra: RandomAccess, from: Long, to: Long): List<Mp4Chapters.Atom> {
        val out = ArrayList<Mp4Chapters.Atom>()
        var off = from
        while (off + 8 <= to) {
            val h = ra.read(off, 8)
            if (h.size < 8) break
            val size = ((h[0].toLong() and 0xFF) shl 24) or
                    ((h[1].toLong() and 0xFF) shl 16) or
                    ((h[2].toLong() and 0xFF) shl 8) or
                    (h[3].toLong() and 0xFF)
            // A size under 8 would never advance the offset, and a size running past the container
            // would read outside it. Both stop the scan.
            if (size < 8 || off + size > to) break
            out += Mp4Chapters.Atom(String(h, 4, 4, Charsets.ISO_8859_1), off, off + 8, off + size)
            off += size
        }
        return out
    }
}
