package galvinix.core.discover.llm

/**
 * Content of one successful reply plus its token counts.
 */
data class LlmReply(
    val content: String,
    val model: String,
    val promptTokens: Int,
    val completionTokens: Int,
    /** Null if the cost was not reported. */
    val costUsd: Double?,
)
