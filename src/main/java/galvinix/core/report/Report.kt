/*
 * Converts RunReport values to indented JSON text and back, using one shared Json configuration.
 */
package galvinix.core.report

import kotlinx.serialization.json.Json

/** JSON codec for run reports. */
object Report {
    val json = Json {
        prettyPrint = true
        // Decoding skips keys that RunReport lacks instead of failing.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun toJson(report: RunReport): String = json.encodeToString(RunReport.serializer(), report)

    fun fromJson(text: String): RunReport = json.decodeFromString(RunReport.serializer(), text)
}
