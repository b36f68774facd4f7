/*
 * Builds parts of the account UI in Compose: the button rows for the Telegram login and
 * Telegram-link registration steps, a dialog showing an account's role, ban and Telegram binding,
 * and small helpers for ban dates and avatar picking. The button rows share MutableState holders
 * owned by the caller (busy flag, error, message, pending username and token, current AuthStep)
 * and return to the hub through goHub when a step ends or is cancelled. The dialog keeps its own
 * busy flag and message code; the link coroutine writes short "telegram_*" codes there, and the
 * dialog turns them into localized text. Network calls run in coroutines on a passed-in or
 * remembered scope.
 */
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



/**
 * Formats a ban end as day, short month, year and 24-hour time, in the device's default locale and
 * time zone.
 */
@Composable
internal fun Instant.formatBanUntil(): String {
    // Month names follow the default locale, so the same instant may read differently on machines
    // with other language settings.
    val locale = Locale.getDefault()
    return DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", locale)
        .format(atZone(ZoneId.systemDefault()))
}

// AccountAuthStepContent: moved to AccountScreen.kt.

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
    // Cancel clears the messages and the pending username before goHub, so a later login does not
    // start with a leftover name or error.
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
    // Continue passes the user given by cloak to completeTelegramLogin; each result clears the
    // busy flag, and only Success also clears the pending username and leaves the step.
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
                        // Failure keeps the pending username and stays on this step, so the user
                        // can press Continue again.
                        authError.value = result.message
                        authBusy.value = false
                    }

                    is LoginResult.TelegramPasswordRequired -> {
                        // A password request is not handled on this step, so it is shown as an
                        // unexpected-state error.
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

/**
 * Same layout as the Telegram login row, but the confirm button registers a new account from the
 * pending Telegram token and the pending username.
 */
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
            // Both pending values are cleared here, unlike the login row, which only has a
            // username to drop.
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
            // The values are read once on click; if either one is null, the click does nothing and
            // the busy flag is not set.
            val token = pendingTelegramToken.value
            val username = pendingUsername.value
            if (token != null && username != null) {
                // Busy is set and old messages are cleared before the launch, so the buttons
                // change state before the network call returns.
                authBusy.value = true
                resetMessages(authError, authMessage)
                scope.launch {
                    when (val result =
                        authClient.registerWithTelegramLink(token, username, launcherService)) {
                        is LoginResult.Success -> {
                            // Success clears both pending values before goHub, so a later
                            // registration cannot reuse this token.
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

/**
 * Starts Telegram linking for the signed-in session and polls until it is linked, cancelled or
 * timed out, reporting progress through linkBusy and a message code that EditAccountDialog turns
 * into text.
 */
private fun linkTelegramClient(
    scope: CoroutineScope,
    authClient: AuthClient,
    launcherService: LauncherService,
    sync: AccountsSync,
    linkBusy: MutableState<Boolean>,
    linkMessage: MutableState<String?>,
) {
    // A session that is not signed in returns at once, with no message set and the busy flag left
    // unchanged.
    if (!authClient.currentSession.isAuthenticated()) return
    scope.launch {
        linkBusy.value = true
        linkMessage.value = null
        // A null session means linking could not start; the "telegram_unavailable" code is shown
        // and polling is skipped.
        when (val session = authClient.linkTelegram(launcherService)) {
            null -> {
                linkBusy.value = false
                linkMessage.value = "telegram_unavailable"
            }
            else -> {
                // The deep link opens in the browser only when it is present and not blank;
                // polling runs in both cases.
                val deep = session.deepLink
                if (deep.isNullOrBlank()) {
                    linkBusy.value = true
                } else {
                    openUrl(deep)
                }
                // 600 attempts with a 2-second delay before each come to at least 1200 seconds (20
                // minutes), plus however long each checkTgAuth call takes.
                val maxAttempts = 60 * 10
                // linkBusy stays true through the whole loop, so both link and unlink buttons in
                // the dialog stay disabled while polling runs.
                repeat(maxAttempts) {
                    delay(2_000)
                    when (val res = authClient.checkTgAuth(session.pollToken, launcherService)) {
                        is TgAuthPollResult.LoggedIn -> {
                            linkBusy.value = false
                            linkMessage.value = "telegram_linked"
                            // After a link, syncSilently runs so the account data can pick up the
                            // new binding.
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
                // Reached only when all attempts finish without LoggedIn or Cancelled.
                linkBusy.value = false
                linkMessage.value = "telegram_expired"
            }
        }
    }
}

/**
 * Unlinks Telegram, then syncs; it sets no busy flag or message, and the result of unlinkTelegram
 * is not checked before the sync.
 */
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

/**
 * Shows an account's avatar, role, ban state and Telegram binding, with a button that links or
 * unlinks Telegram depending on state.hasTelegram.
 */
@Composable
internal fun EditAccountDialog(
    state: EditAccountState,
    onDismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    // The coroutine scope comes from rememberCoroutineScope, so leaving composition cancels it,
    // and an unfinished link poll stops when the dialog closes.
    val scope = rememberCoroutineScope()
    val authClient = LocalAuthClient.current
    val launcherService = LocalLauncherService.current
    val sync = LocalAccountsSync.current

    // linkBusy and linkMessage are remembered here, so they reset every time the dialog enters
    // composition again.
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
                    // The ban card uses the error color at 65% alpha as its accent.
                    PremiumCard(
                        modifier = Modifier.fillMaxWidth(),
                        accent = MaterialTheme.colorScheme.error.copy(alpha = 0.65f),
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // A null bannedUntil selects the permanent-ban text; a blank string
                            // from either choice hides the line.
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
                // The session is read from LocalAuthClient during composition; the binding text
                // and both buttons depend on it.
                val clientAuthenticated =
                    LocalAuthClient.current.currentSession.isAuthenticated()
                Text(
                    text = strings.accountTelegramLinked,
                    style = MaterialTheme.typography.labelMedium
                        .copy(fontWeight = FontWeight.Medium),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Not being signed in comes first, so it overrides the stored hasTelegram flag.
                Text(
                    text = when {
                        !clientAuthenticated -> strings.linkTelegramUnauthenticated
                        state.hasTelegram -> strings.linkTelegramLinked
                        else -> strings.linkTelegramNotLinked
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = HfColors.muted,
                )
                // Known codes map to localized strings; any other value is shown as raw text.
                linkMessage.value?.let { msg ->
                    val key = when (msg) {
                        "telegram_unauthenticated" -> strings.linkTelegramUnauthenticated
                        "telegram_unavailable" -> strings.linkTelegramUnavailable
                        "telegram_cancelled" -> strings.linkTelegramCancelled
                        "telegram_linked" -> strings.linkTelegramLinked
                        "telegram_expired" -> strings.linkTelegramExpired
                        else -> msg
                    }
                    // Expired and cancelled codes are drawn muted; all other codes use the primary
                    // color.
                    Text(
                        text = key,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (msg.startsWith("telegram_expired") ||
                            msg == "telegram_cancelled"
                        ) HfColors.muted
                        else HfColors.primary,
                    )
                }
                // state.hasTelegram picks the single button to show; both share one enabled rule,
                // signed in and not busy.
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

/**
 * Picks an image when the platform supports it and passes its file name and PNG bytes to
 * onImagePicked; a null pick triggers no callback.
 */
internal fun pickAvatar(
    onResult: (androidx.compose.ui.graphics.ImageBitmap?) -> Unit,
    onImagePicked: (fileName: String, pngBytes: ByteArray) -> Unit,
) {
    // onResult is called only in the NotLinked case, and always with null.
    when (IMAGE_PICKER_SUPPORTED) {
        ImagePickerSupport.Supported -> pickImageFile {
            it?.let { picked -> onImagePicked(picked.fileName, picked.pngBytes) }
        }
        ImagePickerSupport.NotLinked -> onResult(null)
    }
}

/**
 * Sets the message as this state's new value.
 */
internal fun androidx.compose.runtime.MutableState<String?>.reportAvatarUpload(message: String) {
    value = message
}
