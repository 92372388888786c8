package galvinix.core.discover

/** One description found for a book — the text plus the book line it came from. */
data class DescriptionHit(
    val text: String,
    val title: String,
    val authors: List<String>,
    val source: String,
    val year: String? = null,
    val language: String? = null,
    /** a page on the providing site for this book, or null when there isn't one */
    val pageUrl: String? = null,
    /** whether the hit is about the same book — see [Belongs] */
    val belongs: Belongs = Belongs.UNSURE,
)
