package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.profile.AccountClient
import dev.dorravo.launcher.profile.AccountLinkCode
import dev.dorravo.launcher.telegram.LinkStatusClient
import kotlinx.coroutines.CoroutineScope

internal class FriendsScreenCabinetTelegramLinkClosure1x1x1x1(
    private val websiteUrl: String,
    private val token: String,
    private val onLinked: () -> Unit,
    private val codeState: MutableState<AccountLinkCode?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.runCatching { AccountClient(websiteUrl, token).requestLinkCode() }
            .onSuccess { code ->
                codeState.value = code
                UrlOpener.open("https://t.me/${code.botUsername}?start=${code.code}")
                // Wait for the bot to confirm the link, between one and ten minutes
                val status = scope.runCatching {
                    LinkStatusClient(websiteUrl).waitForLink(
                        code.code,
                        (code.expiresAt - System.currentTimeMillis()).coerceIn(60_000, 600_000),
                    )
                }.getOrNull()
                codeState.value = null
                if (status?.linked == true) onLinked()
                else errorState.value = "Код истёк. Попробуйте ещё раз."
            }
            .onFailure { errorState.value = it.message ?: "Не удалось получить код" }
        busyState.value = false
    }
}
