package galvinix.core.discover.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The pure seam: build the OpenRouter request JSON and parse the response. */
object OpenRouter {

    const val URL = "https://openrouter.ai/api/v1/chat/completions"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * `include: true` asks for the per-request cost breakdown.
     */
    fun requestBody(
        model: String,
        system: String,
        user: String,
        maxTokens: Int,
        json: Boolean,
        disableReasoning: Boolean = true,
    ): String = buildJsonObject {
        put("model", model)
        put("messages", JsonArray(listOf(
            buildJsonObject { put("role", "system"); put("content", system) },
            buildJsonObject { put("role", "user"); put("content", user) },
        )))
        if (json) put("response_format", buildJsonObject { put("type", "json_object") })
        put("max_tokens", maxTokens)
        put("temperature", 0.1)
        // Ask the model to skip reasoning so the token budget goes to content.
        if (disableReasoning) put("reasoning", buildJsonObject { put("enabled", false) })
        put("usage", buildJsonObject { put("include", true) })
    }.toString()

    /**
     * Parse an OpenRouter response. Any failure — not JSON, an error envelope,
     * a non-2xx status without one, valid JSON but no usable content — surfaces
     * as LlmUnavailable.
     */
    fun parse(status: Int, body: String): LlmReply {
        // A body that is not a JSON object (including an array or a bare primitive) is reported
        // with only its first 120 characters, so a large HTML error page stays readable.
        val root = try {
            json.parseToJsonElement(body).jsonObject
        } catch (e: Throwable) {
            throw LlmUnavailable("HTTP $status, not json: ${body.take(120)}")
        }
        // The error envelope is checked before the status, so a provider message wins even on a
        // 2xx reply; a non-object error is shown as raw JSON.
        root["error"]?.let { err ->
            throw LlmUnavailable("HTTP $status: ${(err as? JsonObject)?.get("message")?.let { (it as? JsonPrimitive)?.content } ?: err}")
        }
        // A non-2xx status with no error field still fails here instead of being parsed as a
        // reply.
        if (status !in 200..299) {
            throw LlmUnavailable("HTTP $status: ${body.take(120)}")
        }

        // Missing usage fields default to 0 and a missing model to "?", so a reply without
        // accounting still succeeds.
        val model = root["model"]?.jsonPrimitive?.content ?: "?"
        val usage = root["usage"] as? JsonObject
        val input = usage?.get("prompt_tokens")?.jsonPrimitive?.intOrNull ?: 0
        val outTokens = usage?.get("completion_tokens")?.jsonPrimitive?.intOrNull ?: 0
        // Cost as reported in the response's usage block, if any.
        val cost = usage?.get("cost")?.jsonPrimitive?.doubleOrNull

        val message = ((root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.get("message") as? JsonObject
        // A null, missing or non-string content, or one that is only whitespace, counts as empty
        // and never yields a reply.
        val content = message?.get("content")
            ?.takeIf { it !is JsonNull }
            ?.let { (it as? JsonPrimitive)?.content }
            ?.trim()
            .orEmpty()
        if (content.isEmpty()) {
            // Report reasoning tokens when they explain the empty content.
            val reasoning = usage?.get("completion_tokens_details")
                ?.let { (it as? JsonObject)?.get("reasoning_tokens")?.jsonPrimitive?.intOrNull } ?: 0
            // The cost is still named in the failure, and shows as null when the usage block had
            // none.
            throw LlmUnavailable("$model returned empty content" +
                (if (reasoning > 0) " ($reasoning reasoning tokens used the budget)" else "") +
                "; cost $cost")
        }
        return LlmReply(content, model, input, outTokens, cost)
    }
}
