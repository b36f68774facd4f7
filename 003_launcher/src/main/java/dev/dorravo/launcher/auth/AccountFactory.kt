/*
 * Builds Horizon-type LauncherAccount values. Blank usernames or UUIDs are rejected first. The
 * two-argument overload passes null for the cabinet token and its expiry.
 */
package dev.dorravo.launcher.auth

/** Creates Horizon launcher accounts. */
internal object AccountFactory {
    @JvmStatic
    fun createAccount(username: String, uuid: String): LauncherAccount =
        createAccount(username, uuid, null, null)

    @JvmStatic
    fun createAccount(
        username: String,
        uuid: String,
        cabinetToken: String?,
        cabinetExpiresAt: Long?,
    ): LauncherAccount {
        // require throws IllegalArgumentException, so a whitespace-only name such as "  " fails
        // here.
        require(username.isNotBlank()) { "Username required" }
        require(uuid.isNotBlank()) { "UUID required" }

        return LauncherAccount(
            AccountType.HORIZON,
            username,
            uuid,
            cabinetToken = cabinetToken,
            cabinetExpiresAt = cabinetExpiresAt,
        )
    }
}
