/*
 * Serializable record of one event tied to a campaign variant, channel and subject key.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

@Serializable
internal data class AdEventBody(
    val campaignId: Long,
    val variantId: Long,
    val channel: String,
    val subjectKey: String,
    val event: String,
)
