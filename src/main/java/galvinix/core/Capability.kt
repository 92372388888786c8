package galvinix.core

import kotlinx.serialization.Serializable

/** What a run could consult: nothing online, online sources, or online sources and an LLM. */
@Serializable
enum class Capability { OFFLINE, ONLINE_HEURISTIC, ONLINE_LLM }
