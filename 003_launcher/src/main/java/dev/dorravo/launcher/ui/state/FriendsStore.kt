/*
 * Keeps the friends list and social settings as observable state and turns a friend's change from
 * offline to online into a launcher toast and a native notification. pollForever loads the
 * settings once and then calls refresh in an endless loop. Each refresh replaces the list and
 * compares the online UUIDs with the set from the previous refresh. clear resets all of this
 * state, so the next refresh sets a new baseline without notifying anyone.
 */
package dev.dorravo.launcher.ui.state

import dev.dorravo.launcher.browser.NativeNotifier
import dev.dorravo.launcher.profile.AccountClient
import dev.dorravo.launcher.profile.FriendsList
import dev.dorravo.launcher.profile.SocialSettings
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object FriendsStore {
    private val _friends = MutableStateFlow<FriendsList?>(null)
    val friends: StateFlow<FriendsList?> = _friends.asStateFlow()

    private val _settings = MutableStateFlow<SocialSettings?>(null)
    val settings: StateFlow<SocialSettings?> = _settings.asStateFlow()

    /**
     * Toasts are not replayed to late collectors. Four unread toasts can wait in the buffer, and a
     * fifth drops the oldest, so tryEmit never fails.
     */
    private val _toasts = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    // UUIDs seen online at the previous refresh; null until the first refresh completes
    private var knownOnline: Set<String>? = null

    fun clear() {
        _friends.value = null
        _settings.value = null
        knownOnline = null
    }

    fun setSettings(settings: SocialSettings) { _settings.value = settings }

    suspend fun refresh(client: AccountClient): FriendsList {
        val list = client.getFriends()
        // A null online flag counts as offline.
        val nowOnline = list.friends.filter { it.online == true }.map { it.uuid }.toSet()
        val prev = knownOnline
        knownOnline = nowOnline
        _friends.value = list
        // The first refresh only records who is online, so friends who are already online raise no
        // alerts.
        if (prev != null) {
            // Uses default SocialSettings if the settings have not loaded yet.
            val st = _settings.value ?: SocialSettings()
            list.friends.forEach { f ->
                if (f.uuid in nowOnline && f.uuid !in prev) {
                    val text = "${f.username} зашёл на сервер"
                    if (st.notifyFriendOnlineLauncher) _toasts.tryEmit(text)
                    if (st.notifyFriendOnlineWindows) {
                        runCatching { NativeNotifier.showNotification("Друг в игре", text) }
                    }
                }
            }
        }
        return list
    }

    suspend fun pollForever(client: AccountClient, intervalMs: Long = 45_000) {
        runCatching { _settings.value = client.getSocialSettings() }
        while (true) {
            // A failed fetch leaves the list and knownOnline unchanged until the next tick.
            runCatching { refresh(client) }
            delay(intervalMs)
        }
    }
}
