package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.profile.AccountClient
import dev.dorravo.launcher.profile.FriendEntry

internal class FriendsScreenFriendsScreenClosure1x7x1x1x4x1x1(
    private val client: AccountClient,
    private val entry: FriendEntry,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        client.declineFriendRequest(entry.uuid)
        return null
    }
}
