package galvinix.core.discover

/**
 * A cover image found for a search, with the metadata of the hit that carried it.
 * [source] names the source; [pageUrl] is the hit's page, if any.
 */
data class CoverHit(
    val imageUrl: String,
    val title: String,
    val authors: List<String>,
    val source: String,
    val year: String? = null,
    val language: String? = null,
    val pageUrl: String? = null,
)
