package galvinix.core.probe

import galvinix.core.model.Chapter

/**
 * Parses chapters from an `.m4b` (ISO-BMFF / MP4) file by walking its box tree through
 * [RandomAccess]. Two layouts are supported:
 *
 * 1. Nero `chpl` — chapters stored directly in `moov/udta/chpl`.
 * 2. QuickTime text track — a `trak` referenced by another track's `tref/chap`, or the only
 *    `trak` whose `mdia/hdlr` is `text`. Chapter titles are decoded from the track's samples
 *    using the `stts`/`stsc`/`stsz`/`stco` sample tables.
 *
 * Any exception while parsing degrades to an empty list.
 */
object Mp4Chapters {

    private const val HEADER = 16                 // atom header incl. a 64-bit size field
    private const val MAX_LEAF_BYTES = 4 shl 20   // sanity cap for any atom payload we load
    private const val MAX_SAMPLES = 100_000       // sanity cap on text track samples

    /** Parsed chapters, or an empty list if the file has none / can't be parsed. */
    fun parse(ra: RandomAccess): List<Chapter> = try {
        parseOrThrow(ra)
    } catch (e: Exception) {
        emptyList()
    }

    private fun parseOrThrow(ra: RandomAccess): List<Chapter> {
        val top = children(ra, 0L, ra.size)
        if (top.isEmpty()) return emptyList()
        // Not an ISO-BMFF file → no chapters, don't misparse.
        if (top.first().type !in setOf("ftyp", "moov", "wide", "free", "skip")) return emptyList()
        val moov = top.firstOrNull { it.type == "moov" } ?: return emptyList()
        val moovKids = children(ra, moov.payload, moov.end)
        val mvhd = moovKids.firstOrNull { it.type == "mvhd" }?.let { parseMvhd(ra, it) }

        // Layout 1: Nero chpl inside udta; falls through to layout 2 if it yields nothing.
        moovKids.firstOrNull { it.type == "udta" }
            ?.let { children(ra, it.payload, it.end) }
            ?.firstOrNull { it.type == "chpl" }
            ?.let { parseChpl(ra, it, mvhd?.durationSec) }
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        // Layout 2: QuickTime chapter/text track.
        val tracks = moovKids.filter { it.type == "trak" }.map { parseTrak(ra, it) }
        val chapRefTrackIds = tracks.flatMap { it.chapterRefs }.toSet()
        // A track referenced via tref/chap with a text handler is preferred, then any referenced
        // track, then the text track only if it is the single one.
        val chapterTrak = tracks.firstOrNull { it.id in chapRefTrackIds && it.handler == "text" }
            ?: tracks.firstOrNull { it.id in chapRefTrackIds }
            ?: tracks.singleOrNull { it.handler == "text" }
            ?: return emptyList()
        return readTextTrack(ra, chapterTrak)
    }

    // ---------------------------------------------------------------------- atom walking

    /** A parsed box: type + absolute [payload, end) range in the file. */
    class Atom(val type: String, val start: Long, val payload: Long, val end: Long) {
        /**
         * The payload size is clamped into Int range because ra.read takes an Int length. A range
         * with end before payload clamps to 0.
         */
        val payloadSize: Int get() = (end - payload).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    internal fun children(ra: RandomAccess, from: Long, to: Long): List<Atom> {
        val out = ArrayList<Atom>()
        var off = from
        while (off + 8 <= to) {
            val h = Fields(ra.read(off, HEADER))
            if (h.size < 8) break
            var size = h.u32(0)
            val type = h.ascii(4, 4)
            var hdr = 8L
            when (size) {
                // A size of 0 means the atom runs to the end of the enclosing range, so the loop
                // ends after this atom.
                0L -> size = to - off                 // atom runs to the end of the enclosing range
                1L -> {                               // 64-bit extended size
                    if (h.size < 16) break
                    size = h.u64(8); hdr = 16L
                }
            }
            // A type with non-printable bytes means we are reading garbage. Stopping here keeps
            // later junk out of the result, and atoms already found are still returned. The
            // copyright sign opens standard metadata types such as "©nam" and is allowed.
            if (!type.all { it.code in 32..126 || it == '\u00A9' }) break
            // A size smaller than the header would never advance off and would loop forever. An
            // atom that overruns its parent is treated as the end of valid data.
            if (size < hdr || off + size > to) break  // malformed / overruns parent
            out.add(Atom(type, off, off + hdr, off + size))
            off += size
        }
        return out
    }

    /**
     * A payload over 4 MiB is replaced by an empty Fields, so callers reading past its end throw,
     * and parse turns that into an empty list.
     */
    private fun Atom.payload(ra: RandomAccess): Fields =
        if (payloadSize > MAX_LEAF_BYTES) Fields(ByteArray(0)) else Fields(ra.read(payload, payloadSize))

    // ---------------------------------------------------------------------- parsers

    private class Mvhd(val timescale: Long, val duration: Long) {
        val durationSec: Double? get() = if (timescale > 0) duration.toDouble() / timescale else null
    }

    private fun parseMvhd(ra: RandomAccess, a: Atom): Mvhd {
        val f = a.payload(ra)
        // mvhd version 1 uses 64-bit creation and modification times, so timescale sits at 20 and
        // duration at 24 instead of 12 and 16.
        return if (f.u8(0) == 1) {
            Mvhd(timescale = f.u32(20), duration = f.u64(24))
        } else {
            Mvhd(timescale = f.u32(12), duration = f.u32(16))
        }
    }

    /** Nero `chpl`: count + {u64 start100ns, u8 len, title}*. */
    private fun parseChpl(ra: RandomAccess, a: Atom, movieEnd: Double?): List<Chapter> {
        val f = a.payload(ra)
        var pos = 4 // version(8:1) flags(24:3)
        // chpl version 1 has 4 extra bytes before the 8-bit chapter count, so at most 255 chapters
        // can be listed.
        if (f.u8(0) == 1) pos += 4 // version 1 → extra u32
        val count = f.u8(pos); pos += 1
        val starts = ArrayList<Pair<Double, String?>>(count)
        repeat(count) {
            // A truncated entry is skipped, so the chapters are the ones that fit completely.
            if (pos + 9 > f.size) return@repeat
            val start = f.u64(pos) / 10_000_000.0 // 100-ns units → seconds
            pos += 8
            val len = f.u8(pos); pos += 1
            val title = f.slice(pos, len).toString(Charsets.UTF_8).trimEnd('\u0000').ifBlank { null }
            pos += len
            starts.add(start to title)
        }
        return starts.toChapters(movieEnd)
    }

    /** Sort raw starts and derive ends (next start, else movie end). */
    private fun List<Pair<Double, String?>>.toChapters(lastEnd: Double?): List<Chapter> {
        val sorted = sortedBy { it.first }
        return sorted.mapIndexed { i, (start, title) ->
            val end = sorted.getOrNull(i + 1)?.first ?: lastEnd?.takeIf { it > start } ?: start
            Chapter(start, end, title)
        }
    }

    // ---------------------------------------------------------------------- trak / tables

    private class Trak(
        val id: Long,
        val chapterRefs: List<Long>,   // track ids this track points at via tref/chap
        val handler: String?,
        val timescale: Long,
        val stts: Atom?,
        val stsc: Atom?,
        val stsz: Atom?,
        val stco: Atom?,
        val co64: Atom?,
    )

    private fun parseTrak(ra: RandomAccess, trak: Atom): Trak {
        val kids = children(ra, trak.payload, trak.end)

        val tkhd = kids.firstOrNull { it.type == "tkhd" }?.payload(ra)
        /**
         * tkhd version 1 shifts track_ID from 12 to 20 for the same reason. A track without tkhd
         * gets id -1, which no tref id equals.
         */
        val id = tkhd?.let { if (it.u8(0) == 1) it.u32(20) else it.u32(12) } ?: -1L

        val chapRefs = kids.firstOrNull { it.type == "tref" }
            ?.let { children(ra, it.payload, it.end) }
            ?.firstOrNull { it.type == "chap" }
            ?.payload(ra)
            ?.let { f -> (0 until f.size / 4).map { f.u32(it * 4) } }
            ?: emptyList()

        val mdia = kids.firstOrNull { it.type == "mdia" }?.let { children(ra, it.payload, it.end) } ?: emptyList()
        val timescale = mdia.firstOrNull { it.type == "mdhd" }?.payload(ra)
            ?.let { if (it.u8(0) == 1) it.u32(20) else it.u32(12) } ?: 0L
        /**
         * hdlr's handler_type follows version/flags and pre_defined, so it starts at byte 8.
         */
        val handler = mdia.firstOrNull { it.type == "hdlr" }?.payload(ra)?.ascii(8, 4)

        val stbl = mdia.firstOrNull { it.type == "minf" }
            ?.let { children(ra, it.payload, it.end).firstOrNull { c -> c.type == "stbl" } }
        val boxes = stbl?.let { children(ra, it.payload, it.end) } ?: emptyList()

        return Trak(
            id = id, chapterRefs = chapRefs, handler = handler, timescale = timescale,
            stts = boxes.box("stts"), stsc = boxes.box("stsc"), stsz = boxes.box("stsz"),
            stco = boxes.box("stco"), co64 = boxes.box("co64"),
        )
    }

    /** Decode a QuickTime text chapter track via its sample tables (data-driven sample→chunk map). */
    private fun readTextTrack(ra: RandomAccess, t: Trak): List<Chapter> {
        val stts = t.stts ?: return emptyList()
        val stsz = t.stsz ?: return emptyList()
        if (t.timescale <= 0 || (t.stco == null && t.co64 == null)) return emptyList()

        // stts → per-sample durations
        val durations = ArrayList<Long>()
        run {
            val f = stts.payload(ra)
            val n = f.u32(4).toInt()
            // The stts payload is version/flags, an entry count, then 8 bytes per entry; a count
            // that doesn't fit the payload is rejected.
            if (n < 0 || 8 + n * 8 > f.size) return emptyList() // malformed count
            for (i in 0 until n) {
                val cnt = f.u32(8 + i * 8).toInt(); val delta = f.u32(12 + i * 8)
                // MAX_SAMPLES bounds the expanded durations list, so a huge per-entry count can't
                // exhaust memory.
                if (cnt < 0 || durations.size + cnt > MAX_SAMPLES) return emptyList()
                repeat(cnt) { durations.add(delta) }
            }
        }
        val sampleCount = durations.size
        if (sampleCount == 0) return emptyList()

        // stsz → per-sample sizes
        val sizes: LongArray = run {
            val f = stsz.payload(ra)
            if (f.size < 12) return emptyList()
            val uniform = f.u32(4)
            // A nonzero uniform size applies to every sample; otherwise per-sample sizes start at
            // byte 12.
            LongArray(sampleCount) { i -> if (uniform != 0L) uniform else f.u32(12 + i * 4) }
        }

        // stco/co64 → chunk offsets
        val chunkOffsets: List<Long> = if (t.co64 != null) {
            val f = t.co64.payload(ra); (0 until f.u32(4).toInt()).map { f.u64(8 + it * 8) }
        } else {
            val f = t.stco!!.payload(ra); (0 until f.u32(4).toInt()).map { f.u32(8 + it * 4) }
        }
        if (chunkOffsets.isEmpty()) return emptyList()

        // stsc → (firstChunk, samplesPerChunk) runs; default = 1 sample/chunk if absent
        val runs: List<Pair<Int, Int>> = t.stsc?.let { box ->
            val f = box.payload(ra)
            (0 until f.u32(4).toInt()).map { f.u32(8 + it * 12).toInt() to f.u32(12 + it * 12).toInt() }
        } ?: listOf(1 to 1)

        // Walk chunks → per-sample absolute file offset
        val sampleOffsets = LongArray(sampleCount)
        var sample = 0
        outer@ for (ri in runs.indices) {
            val run = runs[ri]
            // Adding 1 to chunkOffsets.size cancels the trailing minus one, so the last run ends
            // at the final chunk index.
            val lastChunk = (runs.getOrNull(ri + 1)?.first ?: (chunkOffsets.size + 1)) - 1
            // Chunk indices here are 0-based, while stsc first-chunk values are 1-based. A run
            // covers chunks from its first chunk up to the next run's first chunk minus one; the
            // last run extends through every chunk offset. Example: runs (1,2),(3,1) with 4 chunks
            // give chunks 0–1 with 2 samples each, then chunks 2–3 with 1 sample each.
            for (chunk in run.first - 1 until lastChunk) {
                if (chunk >= chunkOffsets.size) continue@outer
                // Samples inside a chunk are contiguous, so each offset is the chunk offset plus
                // the sizes of the earlier samples in that chunk.
                var off = chunkOffsets[chunk]
                repeat(run.second) {
                    // This stops filling once every sample from stts has an offset, even if stsc
                    // claims more samples per chunk.
                    if (sample >= sampleCount) return@repeat
                    sampleOffsets[sample] = off
                    off += sizes[sample]
                    sample++
                }
                if (sample >= sampleCount) break@outer
            }
        }

        // Assemble chapters with titles
        val out = ArrayList<Chapter>(sampleCount)
        // Times accumulate in timescale ticks, and each chapter's end equals the next chapter's
        // start.
        var time = 0L
        for (i in 0 until sampleCount) {
            val start = time.toDouble() / t.timescale
            time += durations[i]
            val end = time.toDouble() / t.timescale
            // Samples outside 2..4096 bytes get no title; 2 bytes is just the length prefix.
            val title = if (sizes[i] in 2..4096) readTextSample(ra, sampleOffsets[i], sizes[i].toInt()) else null
            out.add(Chapter(start, end, title))
        }
        return out
    }

    /** QuickTime text sample = u16 length + text (+ optional style atoms we ignore). */
    private fun readTextSample(ra: RandomAccess, offset: Long, size: Int): String? {
        val f = Fields(ra.read(offset, size))
        // The declared text length is capped at the bytes actually read after the 2-byte prefix,
        // so the slice stays inside the buffer.
        val len = f.u16(0).coerceAtMost(f.size - 2)
        if (len <= 0) return null
        val bytes = f.slice(2, len)
        val txt = when {
            // A leading byte-order mark selects UTF-16 and is skipped; text without one is decoded
            // as UTF-8.
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
                String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
                String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            else -> String(bytes, Charsets.UTF_8)
        }
        return txt.trimEnd('\u0000').trim().ifBlank { null }
    }

    private fun List<Atom>.box(type: String): Atom? = firstOrNull { it.type == type }
}
