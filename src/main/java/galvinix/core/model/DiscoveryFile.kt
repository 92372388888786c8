/*
 * Serializable snapshot of discoveries, with a lookup by id.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryFile(val generatedAt: String, val items: List<Discovery> = emptyList()) {
    /**
     * When ids repeat, associateBy keeps the last item.
     */
    fun byId(): Map<String, Discovery> = items.associateBy { it.id }
}
