/*
 * Checks LenientJson.firstObject, which returns the first balanced JSON object found in text, or
 * null when none parses. Braces count only outside strings, and escaped quotes do not end a
 * string.
 */
package galvinix.core.discover.llm

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** LenientJson.firstObject: the first balanced object in prose, and salvage of a cut-off reply. */
class LenientJsonTest {
    @Test
    fun `finds the first object amid prose, braces in strings included`() {
        val o = LenientJson.firstObject("Sure:\n```json\n{\"a\": \"x } \\\" {\", \"b\": {\"c\": 1}}\n``` {\"d\": 2}")!!
        assertEquals("x } \" {", o["a"]!!.jsonPrimitive.content)
        assertEquals(setOf("a", "b"), o.keys)
        assertNull(LenientJson.firstObject("no json here"))
        // A balanced object that is not valid JSON gives null.
        assertNull(LenientJson.firstObject("{\"a\": }"))
    }

    @Test
    fun `salvages a reply cut off mid-string`() {
        val o = LenientJson.firstObject("{\"items\": [{\"t\": \"a\"}, {\"t\": \"b}\"}, {\"t\": \"c, cut")!!
        // A reply cut off mid-string keeps the array elements completed before the cut: "a" and
        // "b}" survive, and the unfinished third element is dropped.
        assertEquals(listOf("a", "b}"), o["items"]!!.jsonArray.map { it.jsonObject["t"]!!.jsonPrimitive.content })
        assertNull(LenientJson.firstObject("{\"a\": \"cut"))
    }
}
