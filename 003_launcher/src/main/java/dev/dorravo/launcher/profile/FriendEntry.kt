/*
 * Serializable friend record where absent online, lastSeenAt and skinUrl decode as null, skinModel
 * as "classic".
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/** Bir arkadaş kaydı. */
@Serializable
data class FriendEntry(
    val uuid: String,
    val username: String,
    val online: Boolean? = null,
    val lastSeenAt: Long? = null,
    val skinUrl: String? = null,
    val skinModel: String = "classic",
    val since: Long = 0,
) {
    /**
     * Empty companion allows companion-scoped extension functions.
     */
    companion object
}
