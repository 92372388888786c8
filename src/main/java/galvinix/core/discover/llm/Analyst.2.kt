package galvinix.core.discover.llm

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Read a string field; `null` and blank both come back as `null`. */
internal fun JsonObject.text(key: String): String? =
    (this[key]?.takeIf { it !is JsonNull } as? JsonPrimitive)?.content?.trim()
        ?.takeIf { it.isNotEmpty() && it != "null" }

/** A JSON primitive read as a `Double`, or null when it is not a primitive or does not parse as one. */
internal fun JsonElement?.asDouble(): Double? =
    (this as? JsonPrimitive)?.doubleOrNull
