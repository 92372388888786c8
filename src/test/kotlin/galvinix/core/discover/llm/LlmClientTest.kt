/*
 * Checks LlmClient.complete. It tries the configured models in order, records each attempt, counts
 * requests in calls, and adds up the reported cost. Failing wraps StubHttp and turns chosen POST
 * bodies into error replies. It keeps every body so the test can inspect what was sent.
 */
package galvinix.core.discover.llm

import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.stubs.StubHttp
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** LlmClient.complete over the stand-in: the model chain, its trace and cost, the reasoning retry. */
class LlmClientTest {
    /** The stand-in, except that requests matching [fails] get [error] as an OpenRouter error envelope. */
    private class Failing(
        val fails: (String) -> Boolean,
        val status: Int,
        val error: String,
        val stub: StubHttp = StubHttp(),
    ) : Http by stub {
        /**
         * Every POST body in send order, whether it failed or not.
         */
        val bodies = mutableListOf<String>()
        override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse {
            bodies += body
            return if (fails(body)) HttpResponse(status, """{"error":{"message":"$error"}}""")
            else stub.post(url, headers, body)
        }
    }

    /**
     * Ranker.SYSTEM is a system prompt that StubHttp answers; the user text does not matter here.
     */
    private fun ask(llm: LlmClient) = llm.complete(Ranker.SYSTEM, "evidence")

    @Test
    fun `falls through the models and fails when none answers`() {
        // Only requests naming bad/model fail, with a 503.
        val llm = LlmClient(Failing({ "\"bad/model\"" in it }, 503, "down"), "stand-in", listOf("bad/model", "good/model"))
        val first = ask(llm)
        val second = ask(llm)
        assertEquals("good/model", first.model)
        // Each completion tries bad/model again before good/model, so two completions cost four
        // requests.
        assertEquals(4, llm.calls)
        assertTrue(llm.attempts[0].startsWith("bad/model failed: HTTP 503: down → next"))
        assertTrue(llm.attempts[1].startsWith("good/model answered ("))
        // totalCostUsd is the sum of each answered call's cost.
        assertEquals(first.costUsd!! + second.costUsd!!, llm.totalCostUsd, 1e-12)

        // An empty key: the stand-in answers 401 to every model.
        val none = LlmClient(StubHttp(), "", listOf("a", "b"))
        // The message lists each model's failure in order, separated by semicolons.
        val e = assertFailsWith<LlmUnavailable> { ask(none) }
        assertEquals("no model answered: a: HTTP 401: No auth credentials found; b: HTTP 401: No auth credentials found", e.message)
    }

    @Test
    fun `retries with reasoning when the model insists`() {
        // Any request that turns reasoning off fails with 400 and the mandatory-reasoning message.
        val http = Failing({ "\"reasoning\":{\"enabled\":false}" in it }, 400, "Reasoning is mandatory for this endpoint")
        val llm = LlmClient(http, "stand-in", listOf("r/model"))
        assertEquals("r/model", llm.complete(Ranker.SYSTEM, "evidence", maxTokens = 100).model)
        // One refused request plus one retry.
        assertEquals(2, llm.calls)
        assertEquals("r/model refuses reasoning-off → retry with reasoning allowed", llm.attempts[0])
        // The retry raises max_tokens fourfold, from the 100 asked to 400.
        assertTrue("\"max_tokens\":400" in http.bodies[1])
    }
}
