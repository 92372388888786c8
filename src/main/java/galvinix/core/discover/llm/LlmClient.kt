/*
 * Sends one chat completion to a chain of models through OpenRouter and returns the first reply
 * that succeeds. complete walks the models in order and calls ask for each; ask posts the request,
 * parses the reply, and updates the cost total and the counter it shares with complete. Both
 * methods append to the attempts log, so it holds one line per answer, retry or failure across all
 * calls. Only LlmUnavailable moves on to the next model; any other exception leaves complete at
 * once.
 */
package galvinix.core.discover.llm

import galvinix.core.discover.Http
import java.util.Locale

class LlmClient(
    private val http: Http,
    private val apiKey: String,
    /** Tried in order until one answers. */
    val models: List<String>,
    private val referer: String = "https://galvinix.example",
    private val title: String = "galvinix",
) : Llm {

    override val name: String
        get() = "openrouter: " + models.joinToString(" → ")
    override var totalCostUsd = 0.0
        private set
    var calls = 0
        private set
    /** Chronological, human-readable trace of every attempt. */
    val attempts = ArrayList<String>()

    /**
     * Each model gets one try with reasoning off and, if it demands reasoning, one more with it
     * on. A budget of 500 tokens becomes 2000 on that retry.
     */
    override fun complete(system: String, user: String, maxTokens: Int, json: Boolean): LlmReply {
        val failures = ArrayList<String>()
        for (model in models) {
            try {
                return ask(model, system, user, maxTokens, json, disableReasoning = true)
            } catch (e: LlmUnavailable) {
                // Some models refuse to have reasoning switched off. Retry once with
                // reasoning allowed and a larger token budget to leave room for it.
                if (insistsOnReasoning(e)) {
                    attempts.add("$model refuses reasoning-off → retry with reasoning allowed")
                    try {
                        return ask(model, system, user,
                            maxTokens = maxTokens * 4, json = json,
                            disableReasoning = false)
                    } catch (e2: LlmUnavailable) {
                        failures.add("$model: ${e2.message}")
                        attempts.add("$model failed: ${e2.message} → next")
                        // Skips the lines below, so a model that fails both tries is recorded
                        // once, with the second error.
                        continue
                    }
                }
                failures.add("$model: ${e.message}")
                attempts.add("$model failed: ${e.message} → next")
            }
        }
        // With an empty models list this throws straight away, with nothing after the colon.
        throw LlmUnavailable("no model answered: " + failures.joinToString("; "))
    }

    private fun ask(model: String, system: String, user: String, maxTokens: Int,
                    json: Boolean, disableReasoning: Boolean): LlmReply {
        // Counted before the post, so failed requests are included too.
        calls++
        val r = http.post(
            OpenRouter.URL, headers(),
            OpenRouter.requestBody(model, system, user, maxTokens, json, disableReasoning),
        )
        val reply = OpenRouter.parse(r.status, r.body)
        reply.costUsd?.let { totalCostUsd += it }
        // Locale.ROOT keeps a dot as the decimal separator, so 0.5 prints as 0.50000 whatever the
        // default locale.
        val cost = String.format(Locale.ROOT, "%.5f", reply.costUsd ?: 0.0)
        attempts.add("$model answered (${reply.promptTokens}+${reply.completionTokens} tokens, $$cost)")
        return reply
    }

    /** True when the failure is a model demanding its reasoning stay on, not a random error. */
    private fun insistsOnReasoning(e: LlmUnavailable): Boolean {
        val m = e.message?.lowercase() ?: return false
        // "Reasoning is mandatory" matches; "reasoning timed out" does not, because it has none of
        // the three phrases.
        return "reasoning" in m && ("mandatory" in m || "cannot be disabled" in m || "required" in m)
    }

    private fun headers() = mapOf(
        "Authorization" to "Bearer $apiKey",
        "HTTP-Referer" to referer,  // OpenRouter attribution
        "X-Title" to title,
    )

    companion object {
        /** Model chain used when none are configured. */
        val DEFAULT_MODELS = listOf(
            "deepseek/deepseek-v4.1-flash",
            "google/gemini-3.1-flash-lite",
            "openai/gpt-5.4-nano",
        )

        // " a, ,b " gives [a, b]; null, an empty string, or only commas and blanks gives
        // DEFAULT_MODELS.
        fun modelsFrom(env: String?): List<String> =
            env?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
                ?: DEFAULT_MODELS
    }
}
