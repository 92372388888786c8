package galvinix.core.discover.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Extracts the first balanced JSON object from an LLM reply, tolerating prose around it and braces
 * inside strings (so a `}` inside a description doesn't end it early). Returns null if no object is found.
 *
 * A hard token cap can cut the reply off mid-string, which never reaches a closing `}` and would otherwise
 * lose every field for a few tokens of overrun. When that happens we fall back to truncating after the last
 * complete nested object and closing whatever is still open at that point.
 */
object LenientJson {
    fun firstObject(text: String): JsonObject? {
        val start = text.indexOf('{')
        if (start < 0) return null
        // This scan counts only '{' and '}'; brackets are ignored because they can't end the root
        // object.
        var depth = 0; var inString = false; var escape = false
        for (i in start until text.length) {
            val c = text[i]
            if (inString) {
                // The escape flag consumes the character after a backslash, so \" inside a string
                // doesn't close it.
                when { escape -> escape = false; c == '\\' -> escape = true; c == '"' -> inString = false }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> if (--depth == 0) return runCatching { json.parseToJsonElement(text.substring(start, i + 1)).jsonObject }.getOrNull()
            }
        }
        // Reached only when the root never closes, which is the cut-off case.
        return salvageTruncated(text.substring(start))
    }

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Closes a JSON fragment the model was cut off in the middle of. Finds the end of the last object that
     *  closed back to nesting depth 2 (outside any string), truncates there, and appends the closers for
     *  whatever is still open. Returns null if no such object is complete in the fragment. */
    private fun salvageTruncated(text: String): JsonObject? {
        // First pass: locate the end of the last complete object at depth 2. We track depth so braces at
        // other levels aren't taken for it.
        var depth = 0
        var inString = false
        var escape = false
        var lastComplete = -1
        val open = ArrayList<Char>()
        for (i in text.indices) {
            val c = text[i]
            if (inString) {
                when { escape -> escape = false; c == '\\' -> escape = true; c == '"' -> inString = false }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{', '[' -> { depth++; open += c }
                '}', ']' -> {
                    // Depth is allowed to go negative on stray closers; only an exact return to 2
                    // records a salvage point.
                    depth--
                    if (open.isNotEmpty()) open.removeAt(open.size - 1)
                    // An object just closed back to depth 2, i.e. an element one level inside the root's members.
                    if (c == '}' && depth == 2) lastComplete = i + 1
                }
            }
        }
        if (lastComplete < 0) return null
        val kept = text.substring(0, lastComplete)

        // Second pass over what's kept to know what's still open and needs closing.
        val closers = StringBuilder()
        // The second pass rebuilds the open stack over the kept prefix only; the first pass's
        // stack describes the full, cut-off text.
        depth = 0; inString = false; escape = false
        val stack = ArrayList<Char>()
        for (i in kept.indices) {
            val c = kept[i]
            if (inString) {
                when { escape -> escape = false; c == '\\' -> escape = true; c == '"' -> inString = false }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{', '[' -> stack += c
                '}', ']' -> if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
            }
        }
        // Closers go in reverse order of opening, so a kept prefix of {"items":[{...} gets "]}"
        // appended.
        for (c in stack.reversed()) closers.append(if (c == '{') '}' else ']')
        return runCatching { json.parseToJsonElement(kept + closers).jsonObject }.getOrNull()
    }
}
