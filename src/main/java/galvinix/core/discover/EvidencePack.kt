/*
 * Builds a serializable, size-capped snapshot of one book unit's evidence: folder path, file
 * names, merged audio tags, chapter titles, and the offline result's fields and flags. The
 * companion's from makes one pass over the unit's audio files for tags and a second for chapters,
 * then copies the result's language, fields and reason lists.
 */
package galvinix.core.discover

import galvinix.core.model.BookResult
import galvinix.core.model.BookUnit
import kotlinx.serialization.Serializable

@Serializable
data class EvidencePack(
  val id: String,
  val folder: String,
  val ancestors: List<String>,
  val fileNames: List<String>,
  val otherFiles: List<String>,
  val fileCount: Int,
  val durationSec: Double,
  val chapterTitles: List<String>,
  val tags: Map<String, String>,
  val language: String?,
  val offlineTitle: String?,
  val offlineAuthors: List<String>,
  val offlineSeries: String?,
  val flags: List<String>,
) {

  companion object {
    /**
     * The caps limit only what is copied in, while fileCount still records the full audio count,
     * so 35 audio files give 20 names and fileCount 35.
     */
    const val MAX_FILES = 20
    const val MAX_CHAPTERS = 30
    const val MAX_TAG_VALUE = 200

    // Tag keys copied into the pack — titles, people, series, identifiers.
    private val TAG_KEYS = listOf(
      "title", "album", "artist", "album_artist", "albumartist", "composer",
      "author", "narrator", "narratedby", "genre", "date", "year", "comment",
      "description", "subtitle", "series", "series-part", "mvnm", "mvin",
      "publisher", "copyright", "language", "grouping", "asin", "isbn",
    )

    fun from(unit: BookUnit, result: BookResult): EvidencePack {
      // Merge tags across all audio files, first value wins (file order).
      val tags = LinkedHashMap<String, String>()
      for (af in unit.audio) {
        val raw = af.audio?.tags ?: continue
        for (key in TAG_KEYS) {
          val v = raw[key]?.trim() ?: continue
          if (v.isEmpty()) continue
          // Earlier files win: if file one has title "A" and file two "B", tags keeps "A", and any
          // value longer than 200 characters is cut to 200.
          if (key !in tags) tags[key] = v.take(MAX_TAG_VALUE)
        }
      }

      // Blank titles are dropped and duplicates removed before the cap, so titles repeated across
      // files do not use up the 30 slots.
      val chapters = unit.audio.asSequence()
        .flatMap { it.audio?.chapters?.asSequence() ?: emptySequence() }
        .mapNotNull { it.title?.trim()?.takeIf { t -> t.isNotEmpty() } }
        .distinct()
        .take(MAX_CHAPTERS)
        .toList()

      // Language is kept only when it is non-empty and not "und"; otherwise it becomes null.
      return EvidencePack(
        id = unit.id,
        folder = unit.name,
        ancestors = unit.ancestors,
        fileNames = unit.audio.take(MAX_FILES).map { it.name },
        otherFiles = unit.others.take(MAX_FILES).map { it.name },
        fileCount = unit.audio.size,
        durationSec = unit.durationSec,
        chapterTitles = chapters,
        tags = tags,
        language = result.language.takeIf { it.isNotEmpty() && it != "und" },
        offlineTitle = result.fields.title,
        offlineAuthors = result.fields.authors,
        offlineSeries = result.fields.series,
        flags = buildList {
          // The reason always comes first, followed by the conflicts and then the notes.
          add(result.reason)
          addAll(result.conflicts)
          addAll(result.notes)
        },
      )
    }
  }
}
