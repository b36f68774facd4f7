package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.profile.AccountClient

internal class FriendsScreenFriendsScreenClosure1x2x1x2x1x1(
    private val client: AccountClient,
    private val name: String,
    private val nickname: MutableState<String>,
) : suspend () -> String {
    override suspend fun invoke(): String {
        val response = client.sendFriendRequest(name)
        nickname.value = ""
        return if (response.result == "accepted") "Вы теперь друзья с $name" else "Заявка отправлена: $name"
    }
}
