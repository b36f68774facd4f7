package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
private data class FriendRequestBody(val username: String) {
    companion object
}
