/*
 * Checks GuessCheck.sameAuthor on spellings of one person. It accepts diacritics dropped, initials
 * against full given names, surname first with or without a comma, and one name out of several
 * joined by "&". A shared surname with another given name, or a shared given name with another
 * surname, does not match here.
 */
package galvinix.core.discover.llm

import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** GuessCheck.sameAuthor: one person in other spellings matches, other people do not. */
class GuessCheckTest {
    @Test
    fun `same person in another spelling matches, a different person does not`() {
        assertTrue(GuessCheck.sameAuthor("Stanislaw Lem", listOf("Stanisław Lem")))
        assertTrue(GuessCheck.sameAuthor("J.R.R. Tolkien", listOf("John Ronald Reuel Tolkien")))
        assertTrue(GuessCheck.sameAuthor("Sapkowski Andrzej", listOf("Andrzej Sapkowski")))
        assertTrue(GuessCheck.sameAuthor("Tolkien, J.R.R.", listOf("J. R. R. Tolkien")))
        assertTrue(GuessCheck.sameAuthor("Peter Straub & Stephen King", listOf("Stephen King")))
        assertFalse(GuessCheck.sameAuthor("Christopher Tolkien", listOf("J. R. R. Tolkien")))
        assertFalse(GuessCheck.sameAuthor("Owen King", listOf("Stephen King")))
        assertFalse(GuessCheck.sameAuthor("Stephen Fry", listOf("Stephen King")))
    }
}
