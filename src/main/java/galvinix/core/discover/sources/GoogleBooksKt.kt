@file:JvmName("GoogleBooksKt")

package galvinix.core.discover.sources

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Blank values and the literal text "null" both read as absent; numbers and booleans are returned
 * as their text.
 */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }

/**
 * Anything that isn't an array of primitives yields an empty list rather than an error.
 */
fun JsonObject.strList(key: String): List<String> =
    this[key]?.let { runCatching { it.jsonArray.map { e -> e.jsonPrimitive.content } }.getOrNull() } ?: emptyList()
