package galvinix.core

import galvinix.core.model.DiscoveryFile
import galvinix.core.report.RunReport
import kotlinx.serialization.Serializable

/**
 * Serializable data class; fields with defaults (llm, region, discovery) may be absent in input,
 * which then decodes them as null.
 */
@Serializable
public data class DetectionResult(
    public val capability: Capability,
    public val llm: String? = null,
    public val region: String? = null,
    public val detections: List<Detection>,
    public val counts: Map<String, Int>,
    public val report: RunReport,
    public val discovery: DiscoveryFile? = null,
)
