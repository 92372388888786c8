package galvinix.core.discover.llm

/** Thrown when no model could produce a reply. */
class LlmUnavailable(message: String) : RuntimeException(message)
