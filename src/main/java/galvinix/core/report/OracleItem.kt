/*
 * Defines a serializable record that describes one item by its relative path, plus optional
 * metadata lists and two flags.
 */
package galvinix.core.report

import kotlinx.serialization.Serializable

/**
 * Only relPath is required; any field missing from the input decodes to the default given here.
 */
@Serializable
data class OracleItem(
    val relPath: String,
    val title: String? = null,
    val authors: List<String> = emptyList(),
    val series: List<OracleSeries> = emptyList(),
    val asin: String? = null,
    val narrators: List<String> = emptyList(),
    val hasDescription: Boolean = false,
    val isFile: Boolean = false,
)
