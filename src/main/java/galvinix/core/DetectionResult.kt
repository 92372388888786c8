/*
 * Bundles one run's capability, detections, counts and report, plus optional llm, region and
 * discovery values.
 */
package galvinix.core

import galvinix.core.model.DiscoveryFile
import galvinix.core.report.RunReport
import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding omit llm, region and discovery.
 */
@Serializable
data class DetectionResult(
    val capability: Capability,
    val llm: String? = null,
    val region: String? = null,
    val detections: List<Detection>,
    val counts: Map<String, Int>,
    val report: RunReport,
    val discovery: DiscoveryFile? = null,
)
