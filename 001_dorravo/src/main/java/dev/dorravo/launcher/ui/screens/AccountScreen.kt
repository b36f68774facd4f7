package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.ui.components.ScrollablePage
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.appStrings

@Composable
fun AccountScreen(service: LauncherService, modifier: Modifier = Modifier) {
    val config by service.config.collectAsState()
    val account by service.accountStore.account().collectAsState()
    val profile by service.playerProfile.collectAsState()
    val loading by service.playerProfileLoading.collectAsState()
    val strings = appStrings()
    val locale = AppLocale.fromTag(config.ui.locale)
    val scope = rememberCoroutineScope()

    LaunchedEffect(account?.type) {
        if (account?.type == AccountType.HORIZON) {
            service.refreshPlayerProfile(true)
        }
    }

    when (account?.type) {
        AccountType.HORIZON -> {
            val displayName = @Composable {
                AccountMicrosoftDisplayName(
                    strings = strings,
                    locale = locale,
                    scope = scope,
                    profile = profile,
                    loading = loading,
                    showOnline = config.game.presence,
                    onLaunch = { step ->
                        service.launchSelected(
                            AccountType.MICROSOFT,
                            LaunchPurpose.PLAY,
                            config.ui.lastServer,
                            config.ui.lastServerAddress,
                            step,
                        )
                    },
                )
            }
            val savedToken = account?.cabinetToken
            val savedExpiry = account?.cabinetExpiresAt ?: 0L
            // A saved, unexpired cabinet session opens the cabinet directly
            if (!savedToken.isNullOrBlank() && savedExpiry > System.currentTimeMillis()) {
                CabinetScreen(service, savedToken, displayName, modifier)
            } else {
                ScrollablePage(modifier, maxWidth = 1500.dp, horizontalAlignment = Alignment.CenterHorizontally) {
                    ScreenHeader(strings.accountTitle, strings.accountMicrosoft, LauncherVisuals.Person)
                    AccountMicrosoftCard(
                        strings = strings,
                        onOpenCabinet = { service.accountStore.setMicrosoftCabinet(it.token, it.expiresAt) },
                        displayName = displayName,
                    )
                }
            }
        }
        else -> ScrollablePage(modifier, maxWidth = 900.dp, horizontalAlignment = Alignment.CenterHorizontally) {
            NoAccountCard(service)
        }
    }
}
