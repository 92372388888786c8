package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.SearchPolicy

object DefaultSources {

    /** The stock source set; the policy is handed to the sources that use it. */
    fun forPolicy(policy: SearchPolicy, googleBooksKey: String? = null): List<BookSource> =
        listOf(
            Audible(policy),
            OpenLibrary,
            GoogleBooks(googleBooksKey),
            LubimyCzytac,
            TaniaKsiazka,
        )
}
