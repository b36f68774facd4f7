/*
 * Holds one launcher account as a serializable record with its type, username, uuid, optional
 * access, refresh and cabinet tokens and a cabinet expiry value; the token fields default to null
 * when absent.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
data class LauncherAccount(
    val type: AccountType,
    val username: String,
    val uuid: String,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val cabinetToken: String? = null,
    val cabinetExpiresAt: Long? = null,
) {
    /**
     * Overrides the generated toString so all three token fields print as [redacted]; type,
     * username, uuid and cabinetExpiresAt print as stored.
     */
    override fun toString(): String =
        "LauncherAccount(" +
            "type=$type, " +
            "username=$username, " +
            "uuid=$uuid, " +
            "accessToken=[redacted], " +
            "refreshToken=[redacted], " +
            "cabinetToken=[redacted], " +
            "cabinetExpiresAt=$cabinetExpiresAt" +
            ")"
}
