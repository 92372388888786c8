/*
 * Serializable holder for the list of pinned Override entries.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * The empty default lets a decoded document omit pinned entirely.
 */
@Serializable
data class OverridesFile(val pinned: List<Override> = emptyList())
