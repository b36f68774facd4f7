/*
 * Describes an operation on one instance: its id and name, a headline, phase texts and optional
 * download progress.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.download.DownloadProgress

data class InstanceOperationState private constructor(
    val instanceId: String,
    val instanceName: String,
    val headline: String,
    val phaseBase: String,
    val phase: String,
    val progress: DownloadProgress?,
) {
    /**
     * This public constructor always leaves progress null.
     */
    constructor(
        instanceId: String,
        instanceName: String,
        headline: String,
        phaseBase: String,
        phase: String,
    ) : this(instanceId, instanceName, headline, phaseBase, phase, null)
}
