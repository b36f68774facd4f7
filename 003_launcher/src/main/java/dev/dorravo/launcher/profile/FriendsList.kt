/*
 * Serializable holder for friends, incoming and outgoing FriendEntry lists, each empty when
 * absent.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
data class FriendsList(
    val friends: List<FriendEntry> = emptyList(),
    val incoming: List<FriendEntry> = emptyList(),
    val outgoing: List<FriendEntry> = emptyList(),
)
