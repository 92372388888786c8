package galvinix.core.discover.llm

import galvinix.stubs.StubHttp
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** TitleTranslator: English titles from the model; "none known" differs from "could not ask". */
class TitleTranslatorTest {
    @Test
    fun `gives English titles, none, or null when the model can't be asked`() {
        val translator = TitleTranslator(LlmClient(StubHttp(), "stand-in", listOf("stand-in/model")))
        // A known Polish novel gives its English title.
        assertEquals(listOf("With Fire and Sword"),
            translator.englishTitles("Ogniem i mieczem", listOf("Henryk Sienkiewicz"), "pl"))
        // An unknown book gives an empty list, not null. Null is kept for a model that could not
        // be asked.
        assertEquals(emptyList(), translator.englishTitles("Nieznana powieść", listOf("Jan Nowak"), "pl"))
        // An answer that repeats the asked title is no translation.
        assertEquals(emptyList(), translator.englishTitles("The Time Machine", listOf("H. G. Wells"), "en"))
        // No API key: the stand-in refuses with 401.
        assertNull(TitleTranslator(LlmClient(StubHttp(), "", listOf("stand-in/model")))
            .englishTitles("Potop", listOf("Henryk Sienkiewicz"), "pl"))
    }
}
