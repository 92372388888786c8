package galvinix.core.discover.llm

/**
 * A bounded LLM completion: system + user in, text out.
 */
interface Llm {
    /**
     * Identifies the backend.
     */
    val name: String

    /**
     * [json] asks the provider for structured output ([LlmReply.json]).
     */
    fun complete(system: String, user: String, maxTokens: Int = 900, json: Boolean = true): LlmReply

    /** Cumulative spend in USD for every call this instance has made. The 0.0 default suits a backend
     *  with no pricing. */
    val totalCostUsd: Double get() = 0.0
}
