/*
 * Serializable models for the home-screen promo block. Every field has a default, so JSON missing
 * any key still decodes, and a response without a promo decodes with promo as null.
 */
package dev.dorravo.launcher.update

import kotlinx.serialization.Serializable

/** Промо-блок на главной: кампания, вариант и текст с кнопкой. */
@Serializable
data class LauncherPromoItem(
    val id: String = "",
    val campaignId: Long = 0,
    val variantId: Long = 0,
    val subjectKey: String = "",
    val title: String = "",
    val description: String = "",
    val ctaUrl: String? = null,
    val imageUrl: String? = null,
)

@Serializable
data class LauncherPromoResponse(
    val promo: LauncherPromoItem? = null,
)
