package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/** Code the player sends to the bot ([botUsername]) to bind their
 * account; valid until [expiresAt]. */
@Serializable
data class AccountLinkCode(
    val code: String,
    val botUsername: String,
    val expiresAt: Long,
)
