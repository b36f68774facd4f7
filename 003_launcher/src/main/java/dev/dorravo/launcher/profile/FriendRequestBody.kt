/*
 * Internal serializable body carrying only the username for a friend request.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
internal data class FriendRequestBody(val username: String) {
    companion object
}
