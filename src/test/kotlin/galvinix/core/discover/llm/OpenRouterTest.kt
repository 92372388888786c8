/*
 * Checks OpenRouter's helpers. parse turns a status and body into an LlmReply or throws
 * LlmUnavailable, and requestBody builds the request JSON with an optional JSON mode and reasoning
 * switch.
 */
package galvinix.core.discover.llm

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** OpenRouter: reply parsing, failures as LlmUnavailable, the request's optional parts. */
class OpenRouterTest {
    @Test
    fun `parses content, model, tokens and cost`() {
        val body = """{"model":"m","usage":{"prompt_tokens":10,"completion_tokens":5,"cost":0.002},
            "choices":[{"message":{"content":"  hi  "}}]}"""
        // Content is trimmed, and usage gives the prompt tokens, completion tokens and cost.
        assertEquals(LlmReply("hi", "m", 10, 5, 0.002), OpenRouter.parse(200, body))
        // Without model or usage, the model reads "?", the token counts are 0 and the cost is
        // null.
        assertEquals(LlmReply("x", "?", 0, 0, null), OpenRouter.parse(200, """{"choices":[{"message":{"content":"x"}}]}"""))
    }

    @Test
    fun `failures surface as LlmUnavailable`() {
        fun fail(status: Int, body: String) = assertThrows<LlmUnavailable> { OpenRouter.parse(status, body) }.message
        // An error envelope fails even with status 200.
        assertEquals("HTTP 200: quota", fail(200, """{"error":{"message":"quota"}}"""))
        // A JSON body with no error shows the raw body after the status, while a non-JSON body is
        // marked as such.
        assertEquals("HTTP 503: {}", fail(503, "{}"))
        assertEquals("HTTP 502, not json: <html>", fail(502, "<html>"))
        // Null content fails with the model name, the reasoning tokens spent and the cost.
        assertEquals("m returned empty content (7 reasoning tokens used the budget); cost null", fail(200,
            """{"model":"m","usage":{"completion_tokens_details":{"reasoning_tokens":7}},"choices":[{"message":{"content":null}}]}"""))
    }

    @Test
    fun `json and reasoning flags shape the request`() {
        val on = OpenRouter.requestBody("m", "s", "u", 100, json = true)
        // Reasoning is disabled unless told otherwise, so this body carries both parts.
        assertTrue("\"response_format\":{\"type\":\"json_object\"}" in on && "\"reasoning\":{\"enabled\":false}" in on)
        val off = OpenRouter.requestBody("m", "s", "u", 100, json = false, disableReasoning = false)
        // With JSON off and reasoning not disabled, neither key appears.
        assertFalse("response_format" in off || "reasoning" in off)
    }
}
