package galvinix.core.report

import galvinix.core.model.BookResult
import galvinix.core.model.Excluded
import kotlinx.serialization.Serializable

/**
 * One engine run: the counts, every book's result, what was left out, and how it compares to
 * the oracle and to the previous run. [rootWindows] is the same root as a Windows path, when the
 * caller knows one.
 */
@Serializable
data class RunReport(
    val generatedAt: String,
    val root: String,
    val rootWindows: String? = null,
    val counts: Map<String, Int>,
    val results: List<BookResult>,
    val excluded: List<Excluded> = emptyList(),
    val oracleAgreement: Map<String, String> = emptyMap(),
    val changedSinceLast: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
)
