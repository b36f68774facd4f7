package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AuthClient
import dev.dorravo.launcher.platform.browser.openUrl
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfActionRow
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.util.qrCodeImageBitmap
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Corner delay, scaled with how big the avatar is drawn, so a tiny
 * logged-out avatar doesn't throb as wildly as the big signed-in one.
 */
private fun irisCornerDelay(displaySizePx: Int): Float =
    if (displaySizePx >= 48) 3.2f else 7.2f

/** Resting border width the aura blurs at, so corner and clicked lobes share one size. */
private fun irisBaseStrokePx(displaySizePx: Int): Float =
    (0.006f * displaySizePx).coerceIn(1.5f, 5f)



@Composable
internal fun Instant.formatBanUntil(): String {
    val locale = Locale.getDefault()
    return DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", locale)
        .format(atZone(ZoneId.systemDefault()))
}

/** Body of the sign-in card: one section per [AuthStep]. */
@Composable
internal fun ColumnScope.AccountAuthStepContent(
    strings: AppStrings,
    usernameError: String?,
    authStep: MutableState<AuthStep>,
    authBusy: MutableState<Boolean>,
    authError: MutableState<String?>,
    authMessage: MutableState<String?>,
    scope: CoroutineScope,
    launcherService: LauncherService,
    pendingUsername: MutableState<String?>,
    username: MutableState<String>,
    authClient: AuthClient,
    loginPassword: MutableState<String>,
    registerPassword: MutableState<String>,
    registerPasswordConfirm: MutableState<String>,
    captchaImage: MutableState<ImageBitmap?>,
    captchaAnswer: MutableState<String>,
    captchaToken: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (val step = authStep.value) {
            AuthStep.Hub -> {
                Text(
                    text = strings.authHubHint,
                    modifier = Modifier.fillMaxWidth(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    GlowButton(
                        strings.authLoginAction,
                        {
                            resetMessages(authError, authMessage)
                            authStep.value = AuthStep.LoginChoice
                        },
                        null,
                        !authBusy.value,
                        false,
                        HfIcons.Login,
                        true,
                    )
                    GhostButton(
                        strings.authRegisterAction,
                        {
                            resetMessages(authError, authMessage)
                            authStep.value = AuthStep.RegisterChoice
                        },
                        null,
                        !authBusy.value,
                        false,
                        false,
                        HfIcons.Person,
                    )
                }
            }

            AuthStep.RegisterChoice, AuthStep.LoginChoice -> {
                val isRegister = step is AuthStep.RegisterChoice
                Text(
                    text = strings.authChooseMethodHint,
                    modifier = Modifier.fillMaxWidth(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    GlowButton(
                        strings.authMethodTelegram,
                        {
                            // Registration asks for a username before Telegram is involved.
                            if (isRegister) {
                                authStep.value = AuthStep.NeedUsername
                                resetMessages(authError, authMessage)
                            } else {
                                beginTgLogin(
                                    scope, authError, authMessage, authBusy, launcherService,
                                    pendingUsername, authStep, strings,
                                )
                            }
                        },
                        null,
                        !authBusy.value,
                        authBusy.value && step !is AuthStep.TgWait,
                        HfIcons.Login,
                        true,
                    )
                    GhostButton(
                        strings.authMethodPassword,
                        {
                            resetMessages(authError, authMessage)
                            authStep.value =
                                if (isRegister) AuthStep.PasswordRegister else AuthStep.PasswordLogin
                        },
                        null,
                        !authBusy.value,
                        false,
                        false,
                        HfIcons.Person,
                    )
                }
                GhostButton(
                    strings.back,
                    { goHub(authStep, authBusy, pendingUsername, authError, authMessage) },
                    null,
                    !authBusy.value,
                )
            }

            AuthStep.NeedUsername -> {
                Text(
                    text = strings.authNeedUsernameHint,
                    modifier = Modifier.fillMaxWidth(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.authUsernameLabel) },
                    supportingText = { usernameError?.let { Text(it) } },
                    isError = usernameError != null,
                    singleLine = true,
                )
                HfActionRow {
                    AccountTgLoginActions(
                        strings, scope, authClient, launcherService, authBusy, authError,
                        authMessage, pendingUsername, authStep,
                    )
                }
            }

            is AuthStep.TgWait -> {
                Text(
                    text = strings.authTgWaitHint,
                    modifier = Modifier.fillMaxWidth(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                val qr = remember(step.session.deepLink) {
                    qrCodeImageBitmap(step.session.deepLink, 220)
                }
                if (qr != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .padding(16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            bitmap = qr,
                            contentDescription = "QR",
                            modifier = Modifier.size(180.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                Text(
                    text = "@" + step.session.botUsername,
                    color = HfColors.auroraTeal,
                    style = MaterialTheme.typography.bodySmall,
                )
                GlowButton(
                    strings.authTgOpenBot,
                    { openUrl(step.session.deepLink) },
                    null,
                    true,
                    false,
                    HfIcons.Login,
                )
                Text(
                    text = strings.authTgWaiting,
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                GhostButton(
                    strings.cancelAction,
                    {
                        if (authStep.value == step) {
                            goHub(authStep, authBusy, pendingUsername, authError, authMessage)
                        }
                    },
                )
            }

            AuthStep.PasswordLogin -> {
                Text(
                    text = strings.authPasswordHint,
                    modifier = Modifier.fillMaxWidth(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.authUsernameLabel) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = loginPassword.value,
                    onValueChange = { loginPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.authPasswordLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                HfActionRow {
                    AccountPasswordLoginActions(
                        strings, scope, launcherService, authBusy, authError, authMessage,
                        username, loginPassword, authStep,
                    )
                }
            }

            AuthStep.PasswordRegister -> {
                Text(
                    text = strings.authRegisterHint,
                    modifier = Modifier.fillMaxWidth(),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.authUsernameLabel) },
                    supportingText = { usernameError?.let { Text(it) } },
                    isError = usernameError != null,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = registerPassword.value,
                    onValueChange = { registerPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.authPasswordLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = registerPasswordConfirm.value,
                    onValueChange = { registerPasswordConfirm.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.authPasswordConfirmLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                captchaImage.value?.let { captcha ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            bitmap = captcha,
                            contentDescription = strings.captchaLabel,
                            modifier = Modifier.height(72.dp).fillMaxWidth(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                OutlinedTextField(
                    value = captchaAnswer.value,
                    onValueChange = { captchaAnswer.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.captchaLabel) },
                    supportingText = { Text(strings.captchaHint) },
                    singleLine = true,
                )
                HfActionRow {
                    AccountPasswordRegisterActions(
                        strings, authClient, scope, launcherService, authBusy, authError,
                        authMessage, registerPassword, registerPasswordConfirm, captchaToken,
                        captchaAnswer, captchaImage, authStep,
                    )
                }
            }
        }
    }
}

@Composable
internal fun RowScope.AccountTgLoginActions(
    strings: AppStrings,
    scope: CoroutineScope,
    authClient: AuthClient,
    launcherService: LauncherService,
    authBusy: MutableState<Boolean>,
    authError: MutableState<String?>,
    authMessage: MutableState<String?>,
    pendingUsername: MutableState<String?>,
    authStep: MutableState<AuthStep>,
) {
    GhostButton(
        strings.cancelAction,
        {
            resetMessages(authError, authMessage)
            pendingUsername.value = null
            goHub(authStep, authBusy, pendingUsername, authError, authMessage)
        },
        null,
        !authBusy.value,
        false,
        false,
        null,
    )
    GlowButton(
        strings.authContinue,
        {
            scope.cloak { user ->
                when (val result = authClient.completeTelegramLogin(user, launcherService)) {
                    is LoginResult.Success -> {
                        authBusy.value = false
                        pendingUsername.value = null
                        goHub(authStep, authBusy, pendingUsername, authError, authMessage)
                    }

                    is LoginResult.Failure -> {
                        authError.value = result.message
                        authBusy.value = false
                    }

                    is LoginResult.TelegramPasswordRequired -> {
                        authError.value = strings.authUnexpectedState
                        authBusy.value = false
                    }
                }
            }
        },
        null,
        !authBusy.value,
        authBusy.value,
        null,
        true,
        null,
    )
}

@Composable
internal fun RowScope.AccountRegisterLinkActions(
    strings: AppStrings,
    scope: CoroutineScope,
    authClient: AuthClient,
    launcherService: LauncherService,
    authBusy: MutableState<Boolean>,
    authError: MutableState<String?>,
    authMessage: MutableState<String?>,
    pendingTelegramToken: MutableState<String?>,
    pendingUsername: MutableState<String?>,
    authStep: MutableState<AuthStep>,
) {
    GhostButton(
        strings.cancelAction,
        {
            resetMessages(authError, authMessage)
            pendingTelegramToken.value = null
            pendingUsername.value = null
            goHub(authStep, authBusy, pendingUsername, authError, authMessage)
        },
        null,
        !authBusy.value,
        false,
        false,
        null,
    )
    GlowButton(
        strings.authRegisterLink,
        {
            val token = pendingTelegramToken.value
            val username = pendingUsername.value
            if (token != null && username != null) {
                authBusy.value = true
                resetMessages(authError, authMessage)
                scope.launch {
                    when (val result =
                        authClient.registerWithTelegramLink(token, username, launcherService)) {
                        is LoginResult.Success -> {
                            authBusy.value = false
                            pendingUsername.value = null
                            pendingTelegramToken.value = null
                            goHub(authStep, authBusy, pendingUsername, authError, authMessage)
                        }

                        is LoginResult.Failure -> {
                            authError.value = result.message
                            authBusy.value = false
                        }

                        is LoginResult.TelegramPasswordRequired -> {
                            authError.value = strings.authUnexpectedState
                            authBusy.value = false
                        }
                    }
                }
            }
        },
        null,
        !authBusy.value,
        authBusy.value,
        null,
        true,
        null,
    )
}

private fun linkTelegramClient(
    scope: CoroutineScope,
    authClient: AuthClient,
    launcherService: LauncherService,
    sync: AccountsSync,
    linkBusy: MutableState<Boolean>,
    linkMessage: MutableState<String?>,
) {
    if (!authClient.currentSession.isAuthenticated()) return
    scope.launch {
        linkBusy.value = true
        linkMessage.value = null
        when (val session = authClient.linkTelegram(launcherService)) {
            null -> {
                linkBusy.value = false
                linkMessage.value = "telegram_unavailable"
            }
            else -> {
                val deep = session.deepLink
                if (deep.isNullOrBlank()) {
                    linkBusy.value = true
                } else {
                    openUrl(deep)
                }
                val maxAttempts = 60 * 10
                repeat(maxAttempts) {
                    delay(2_000)
                    when (val res = authClient.checkTgAuth(session.pollToken, launcherService)) {
                        is TgAuthPollResult.LoggedIn -> {
                            linkBusy.value = false
                            linkMessage.value = "telegram_linked"
                            sync.syncSilently()
                            return@launch
                        }
                        is TgAuthPollResult.Cancelled -> {
                            linkBusy.value = false
                            linkMessage.value = "telegram_cancelled"
                            return@launch
                        }
                        is TgAuthPollResult.NoAuth, is TgAuthPollResult.Pending ->
                            Unit
                    }
                }
                linkBusy.value = false
                linkMessage.value = "telegram_expired"
            }
        }
    }
}

private fun unlinkTelegramClient(
    scope: CoroutineScope,
    authClient: AuthClient,
    launcherService: LauncherService,
    sync: AccountsSync,
) {
    if (!authClient.currentSession.isAuthenticated()) return
    scope.launch {
        authClient.unlinkTelegram(launcherService)
        sync.syncSilently()
    }
}

@Composable
internal fun EditAccountDialog(
    state: EditAccountState,
    onDismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val authClient = LocalAuthClient.current
    val launcherService = LocalLauncherService.current
    val sync = LocalAccountsSync.current

    val linkBusy = remember { mutableStateOf(false) }
    val linkMessage = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(state.username) },
        icon = {
            HfAuraAvatar(
                size = 64.dp,
                avatar = state.avatarUrl,
                fallbackInitial = state.username.firstOrNull(),
            )
        },
        text = {
            val bannedUntil = state.bannedUntil
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Role, on rights styling. Absent on offline accounts.
                state.role?.let { role ->
                    AccountRoleCard(role = role)
                }
                // Ban, when the launcher knows the account is banned.
                if (state.banned) {
                    PremiumCard(
                        modifier = Modifier.fillMaxWidth(),
                        accent = MaterialTheme.colorScheme.error.copy(alpha = 0.65f),
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = strings.banTitle,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.error,
                            )
                            (if (bannedUntil != null)
                                strings.banUntil(bannedUntil.formatBanUntil())
                            else
                                strings.banPermanent).takeIf { it.isNotBlank() }?.let { line ->
                                Text(
                                    text = line,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = HfColors.muted,
                                )
                            }
                        }
                    }
                }

                // Telegram binding + link/unlink.
                HorizontalDivider()
                val clientAuthenticated =
                    LocalAuthClient.current.currentSession.isAuthenticated()
                Text(
                    text = strings.accountTelegramLinked,
                    style = MaterialTheme.typography.labelMedium
                        .copy(fontWeight = FontWeight.Medium),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = when {
                        !clientAuthenticated -> strings.linkTelegramUnauthenticated
                        state.hasTelegram -> strings.linkTelegramLinked
                        else -> strings.linkTelegramNotLinked
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = HfColors.muted,
                )
                linkMessage.value?.let { msg ->
                    val key = when (msg) {
                        "telegram_unauthenticated" -> strings.linkTelegramUnauthenticated
                        "telegram_unavailable" -> strings.linkTelegramUnavailable
                        "telegram_cancelled" -> strings.linkTelegramCancelled
                        "telegram_linked" -> strings.linkTelegramLinked
                        "telegram_expired" -> strings.linkTelegramExpired
                        else -> msg
                    }
                    Text(
                        text = key,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (msg.startsWith("telegram_expired") ||
                            msg == "telegram_cancelled"
                        ) HfColors.muted
                        else HfColors.primary,
                    )
                }
                if (state.hasTelegram) {
                    GlowButton(
                        text = strings.unlinkTelegramAction,
                        enabled = clientAuthenticated && !linkBusy.value,
                        onClick = {
                            unlinkTelegramClient(scope, authClient, launcherService, sync)
                        },
                    )
                } else {
                    GlowButton(
                        text = strings.linkTelegramAction,
                        enabled = clientAuthenticated && !linkBusy.value,
                        onClick = {
                            linkTelegramClient(
                                scope, authClient, launcherService, sync, linkBusy, linkMessage,
                            )
                        },
                    )
                }
            }
        },
        confirmButton = {
            GlowButton(
                text = strings.cancelAction,
                onClick = onDismiss,
            )
        },
    )
}

internal fun pickAvatar(
    onResult: (androidx.compose.ui.graphics.ImageBitmap?) -> Unit,
    onImagePicked: (fileName: String, pngBytes: ByteArray) -> Unit,
) {
    when (IMAGE_PICKER_SUPPORTED) {
        ImagePickerSupport.Supported -> pickImageFile {
            it?.let { picked -> onImagePicked(picked.fileName, picked.pngBytes) }
        }
        ImagePickerSupport.NotLinked -> onResult(null)
    }
}

internal fun androidx.compose.runtime.MutableState<String?>.reportAvatarUpload(message: String) {
    value = message
}
