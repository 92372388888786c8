package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * confirmed.json: the identities a person confirmed. A file without the key decodes to none.
 */
@Serializable
data class ConfirmedFile(val confirmed: List<Confirmed> = emptyList())
