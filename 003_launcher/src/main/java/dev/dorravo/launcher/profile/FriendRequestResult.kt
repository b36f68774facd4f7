/*
 * Serializable reply holding the friend request outcome as one plain string.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestResult(val result: String) {
    companion object
}
