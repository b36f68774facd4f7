package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.browser.DesktopFiles
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.IconGhostButton
import dev.dorravo.launcher.ui.components.PlayerProfilePassport
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ProfileStatusContent(
    strings: AppStrings,
    scope: CoroutineScope,
    service: LauncherService,
    loading: State<Boolean>,
) {
    Text(
        text = if (loading.value) strings.profileLoading else strings.profileLoadError,
        color = HfColors.muted
    )

    if (!loading.value) {
        val onRetry = remember(scope, service) {
            {
                scope.launch(block = AccountScreenAccountScreenPassportClosure1x4x1x1x1(service))
                Unit
            }
        }
        IconGhostButton(
            icon = HfIcons.refresh,
            contentDescription = strings.profileRetry,
            onClick = onRetry
        )
    }
}

@Composable
private fun ReloginContent(service: LauncherService) {
    Text(
        text = "Чтобы открыть личный кабинет, войдите в аккаунт ещё раз.",
        color = HfColors.text
    )

    val onLogout = remember(service) {
        {
            service.logoutHorizonAccount()
            Unit
        }
    }
    GhostButton(
        text = "Повторный вход",
        onClick = onLogout
    )
}

@Composable
private fun AccountPage(
    strings: AppStrings,
    content: @Composable () -> Unit,
    service: LauncherService,
) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        HfPageHeader(
            title = strings.profileTitle,
            modifier = Modifier.padding(top = 16.dp)
        )
        content()
        GlassCard(Modifier.fillMaxWidth()) { ReloginContent(service) }
    }
}

@Composable
private fun AccountScreenBody(
    locale: AppLocale,
    service: LauncherService,
    config: State<LauncherConfig>,
    scope: CoroutineScope,
    profile: State<PlayerProfileSnapshot?>,
    loading: State<Boolean>,
    strings: AppStrings,
) {
    val snapshot = profile.value
    if (snapshot != null) {
        val onLogout = remember(service) {
            {
                service.logoutHorizonAccount()
                Unit
            }
        }
        val onOpenProfile = remember(config, snapshot) {
            { DesktopFiles.openUrl("${config.value.websiteUrl.trimEnd('/')}/profile/${snapshot.username}") }
        }
        val onRefresh = remember(scope, service) {
            {
                scope.launch(block = AccountScreenAccountScreenPassportClosure1x3x1x1(service))
                Unit
            }
        }
        PlayerProfilePassport(
            profile = snapshot,
            websiteUrl = config.value.websiteUrl,
            ui = config.value.ui,
            locale = locale,
            onLogout = onLogout,
            onOpenProfile = onOpenProfile,
            onRefresh = onRefresh,
            loading = loading.value,
        )
    } else {
        GlassCard(Modifier.fillMaxWidth()) {
            ProfileStatusContent(strings, scope, service, loading)
        }
    }
}

@Composable
private fun AccountAuthSection(service: LauncherService) {
    AccountAuthForms(service)
}

// Cleanup run when the auth forms leave the composition.
private fun DisposableEffectScope.authFormsDisposeEffect(state: MutableState<*>): DisposableEffectResult =
    AccountScreenAccountAuthFormsLambdaInlinedOnDisposeClosure41x0x1(state)

private fun switchPasswordMode(
    register: Boolean,
    errorMessage: MutableState<String>,
    infoMessage: MutableState<String>,
    step: MutableState<AuthStep>,
) {
    resetMessages(errorMessage, infoMessage)
    step.value = if (register) AuthStep.PasswordRegister else AuthStep.PasswordLogin
}
