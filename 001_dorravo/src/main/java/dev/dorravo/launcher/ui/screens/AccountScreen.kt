/*
 * Renders the launcher's account screen. A signed-in HORIZON account sees either the cabinet, when
 * a cached cabinet token has not expired, or the player profile with a relogin card; anyone else
 * gets a multi-step sign-in and registration card. That card is driven by one
 * MutableState<AuthStep> plus remembered states for username, passwords, captcha id, answer and
 * image, error, notice, loading and poll job. AccountAuthForms creates these states once and
 * passes the same objects down to the step content, button rows and submit handlers, which write
 * to them directly. Telegram flows go from beginTgLogin or beginTgRegister through startTgSession
 * to startTgPoll, which switches to TgWait and keeps the waiting coroutine in pollJob so that
 * Back, Cancel or disposal can cancel it. Password login, registration and captcha reload run as
 * suspend-function classes launched in the remembered scope, and none of them changes the step on
 * success; they only set the welcome notice.
 */
package dev.dorravo.launcher.ui.screens

import dev.dorravo.launcher.ui.util.qrCodeImageBitmap
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.auth.LauncherCaptchaResponse
import dev.dorravo.launcher.auth.TelegramLinkRequiredException
import dev.dorravo.launcher.auth.TgSessionResponse
import dev.dorravo.launcher.auth.UsernameCheckResult as UsernameCheck
import dev.dorravo.launcher.auth.UsernameValidator as UsernameChecker
import dev.dorravo.launcher.browser.DesktopFiles
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfActionRow
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfLayout
import dev.dorravo.launcher.ui.components.HfLogo
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.IconGhostButton
import dev.dorravo.launcher.ui.components.PackCover
import dev.dorravo.launcher.ui.components.PlayerProfilePassport
import dev.dorravo.launcher.ui.components.ScrollablePage
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image as SkiaImage

/**
 * Collects the config, account, profile and profile-loading flows as Compose state, so any
 * emission recomposes the screen. The locale is parsed again from the configured UI tag on each
 * recomposition.
 */
@Composable
fun AccountScreen(service: LauncherService, modifier: Modifier = Modifier) {
    val config = service.config.collectAsState()
    val account = service.accountStore.accountFlow().collectAsState()
    val profile = service.playerProfile.collectAsState()
    val loading = service.playerProfileLoading.collectAsState()
    val strings = appStrings()
    val locale = AppLocale.fromTag(config.value.ui.locale)
    val scope = rememberCoroutineScope()

    // Keyed on the account type, so the effect reruns only when the type changes, for example from
    // null to HORIZON after sign-in, and not on every account emission. The forced refresh is
    // requested only for a HORIZON account.
    LaunchedEffect(account.value?.type) {
        if (account.value?.type == AccountType.HORIZON) {
            service.refreshPlayerProfile(true)
        }
    }

    // Only HORIZON gets the profile and cabinet branch; a null account (signed out) and every
    // other AccountType fall through to the sign-in forms.
    when (account.value?.type) {
        AccountType.HORIZON -> {
            // Despite its name, this is a composable lambda rather than a text. It wraps
            // AccountScreenBody and is handed to CabinetScreen or AccountPage, which decide where
            // the profile block is placed.
            val displayName = @Composable {
                AccountScreenBody(locale, service, config, scope, profile, loading, strings)
            }
            val savedToken = account.value?.cabinetToken
            // A missing expiry becomes 0L, which is never greater than the current epoch
            // milliseconds. A token without an expiry is therefore treated as expired, and the
            // user gets AccountPage instead of the cabinet.
            val savedExpiry = account.value?.cabinetExpiresAt ?: 0L
            // A saved, unexpired cabinet session opens the cabinet directly
            if (!savedToken.isNullOrBlank() && savedExpiry > System.currentTimeMillis()) {
                CabinetScreen(service, savedToken, displayName, modifier)
            } else {
                // The profile layout allows a wider column (1500 dp) than the sign-in forms (900
                // dp).
                ScrollablePage(modifier, maxContentWidth = 1500.dp, horizontalAlignment = Alignment.CenterHorizontally) {
                    AccountPage(strings, displayName, service)
                }
            }
        }
        else -> ScrollablePage(modifier, maxContentWidth = 900.dp, horizontalAlignment = Alignment.CenterHorizontally) {
            // AccountAuthSection only forwards to AccountAuthForms, so the whole form state is
            // owned one level down.
            AccountAuthSection(service)
        }
    }
}

/** Шаги формы входа и регистрации. */
sealed interface AuthStep {
    /**
     * Starting step. goHub always returns here and clears the poll job, loading flag and messages
     * on the way.
     */
    data object Hub : AuthStep
    data object RegisterChoice : AuthStep
    data object LoginChoice : AuthStep
    /**
     * Reached from RegisterChoice before a Telegram registration, and also from startTgPoll when
     * the service reports that a Telegram link needs a username.
     */
    data object NeedUsername : AuthStep
    /**
     * session supplies the deep link, used for the QR code and the open-bot button, and the bot
     * name shown under the code. fromRegister decides whether a failed wait returns to
     * RegisterChoice or LoginChoice.
     */
    data class TgWait(val session: TgSessionResponse, val fromRegister: Boolean) : AuthStep
    data object PasswordLogin : AuthStep
    data object PasswordRegister : AuthStep
}

/**
 * Owns every piece of form state. Because each value is remembered, it survives recomposition but
 * is lost when the forms leave the composition. A single username state is shared by the
 * NeedUsername, PasswordLogin and PasswordRegister steps, so text typed on one step is still there
 * on the others.
 */
@Composable
private fun AccountAuthForms(service: LauncherService) {
    // ========== STATE ==========
    val strings = appStrings()
    val step = remember { mutableStateOf<AuthStep>(AuthStep.Hub) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val registerPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val captchaId = remember { mutableStateOf<String?>(null) }
    val captchaAnswer = remember { mutableStateOf("") }
    val captchaBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // Both message states start as "" rather than null. The display code below skips blank values
    // and resetMessages writes "" back, so "" and null both mean nothing is shown.
    val hint = remember { mutableStateOf<String?>("") }
    val errorMessage = remember { mutableStateOf<String?>("") }
    val loading = remember { mutableStateOf(false) }
    // Holds the Telegram waiting coroutine so that goHub, the NeedUsername Back button and the
    // dispose effect can cancel it.
    val pollJob = remember { mutableStateOf<Job?>(null) }
    // The scope belongs to this composable, so the coroutines launched in it are cancelled when
    // the forms leave the composition.
    val scope = rememberCoroutineScope()

    // ========== EFFECTS ==========
    // Fetches a fresh captcha for the registration form
    LaunchedEffect(step.value) {
        // Runs each time the step changes to PasswordRegister. Leaving the registration form and
        // coming back therefore fetches a new captcha and clears the typed answer; other steps do
        // nothing here.
        if (step.value == AuthStep.PasswordRegister) {
            loadCaptcha(service, captchaId, captchaAnswer, captchaBitmap, strings, errorMessage)
        }
    }

    // ========== COMPUTED ==========
    val usernameValidation = remember(username.value) { UsernameChecker.validate(username.value) }
    // Empty maps to null, so a blank field shows no red error while the user types. The submit
    // handlers still reject an empty username with usernameRequiredForLink.
    val usernameValidationError = when (usernameValidation) {
        is UsernameCheck.Valid -> null
        UsernameCheck.InvalidFormat -> strings.usernameInvalidFormat
        UsernameCheck.Reserved -> strings.usernameReserved
        UsernameCheck.Empty -> null
    }

    // ========== CLEANUP ==========
    DisposableEffect(Unit) { authFormsDisposeEffect(pollJob) }

    // ========== UI ==========
    Column(
        modifier = Modifier.widthIn(max = HfLayout.ContentNarrow).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Hero cover
        PackCover(
            seed = "account",
            modifier = Modifier.fillMaxWidth().height(92.dp).border(1.dp, HfColors.hairline, HfRadius.card),
            colors = HfColors.mint to HfColors.violet,
        ) { AccountHeader(strings) }

        // Auth form
        GlassCard(Modifier.fillMaxWidth()) {
            // Every state is passed as the same MutableState object, so writes made by the step
            // content and its handlers show up directly in the error and hint texts below.
            AccountAuthStepContent(
                strings, usernameValidationError, step, loading, errorMessage, hint, scope, service, pollJob,
                username, password, registerPassword, confirmPassword, captchaBitmap, captchaAnswer, captchaId,
            )
        }

        // Error & hint display
        errorMessage.value?.takeIf { it.isNotBlank() }?.let {
            // Errors are drawn in gold and notices in muted color. Blank strings are skipped,
            // which is how resetMessages hides both.
            Text(it, color = HfColors.gold, style = MaterialTheme.typography.bodySmall)
        }
        hint.value?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ── AccountScreen.3 ─────

@Composable
private fun ProfileStatusContent(
    strings: AppStrings,
    scope: CoroutineScope,
    service: LauncherService,
    loading: State<Boolean>,
) {
    // Shown only when there is no profile snapshot: the loading text while a refresh runs,
    // otherwise the load error text.
    Text(
        text = if (loading.value) strings.profileLoading else strings.profileLoadError,
        color = HfColors.muted
    )

    if (!loading.value) {
        // The retry lambda is remembered on scope and service, so one instance is reused across
        // recompositions. The trailing Unit makes the lambda return Unit instead of the Job that
        // launch returns.
        val onRetry = remember(scope, service) {
            {
                scope.launch { service.refreshPlayerProfile(true) }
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
    // Uses a fixed Russian-language prompt and button label here rather than entries from
    // AppStrings.
    Text(
        text = "Чтобы открыть личный кабинет, войдите в аккаунт ещё раз.",
        color = HfColors.text
    )

    // The button only calls service.logoutHorizonAccount. AccountScreen switches to the sign-in
    // forms once the account it collects is no longer HORIZON.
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

/**
 * Page used when there is no valid cabinet token. It stacks the header, the injected profile
 * content and the relogin card in that order.
 */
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

/**
 * With a snapshot it renders the passport with its logout, open-on-site and refresh callbacks;
 * without one it shows the loading or error card.
 */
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
        // The lambda is remembered on the config State holder and reads config.value at click
        // time, so it always uses the current websiteUrl. trimEnd prevents a doubled slash: a base
        // such as "base/" with username "alex" gives "base/profile/alex" rather than
        // "base//profile/alex".
        val onOpenProfile = remember(config, snapshot) {
            { DesktopFiles.openUrl("${config.value.websiteUrl.trimEnd('/')}/profile/${snapshot.username}") }
        }
        val onRefresh = remember(scope, service) {
            {
                scope.launch { service.refreshPlayerProfile(true) }
                Unit
            }
        }
        // loading is still passed while a snapshot is shown, so a refresh in progress is visible
        // on the passport itself.
        PlayerProfilePassport(
            snapshot = snapshot,
            baseUrl = config.value.websiteUrl,
            config = config.value.ui,
            locale = locale,
            onLogout = onLogout,
            onOpenOnSite = onOpenProfile,
            onRetry = onRefresh,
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
private fun DisposableEffectScope.authFormsDisposeEffect(state: MutableState<Job?>): DisposableEffectResult =
    PollJobCancelOnDispose(state)

/**
 * Clears both messages before switching, so an error from the other password form does not carry
 * over.
 */
private fun switchPasswordMode(
    register: Boolean,
    errorMessage: MutableState<String?>,
    infoMessage: MutableState<String?>,
    step: MutableState<AuthStep>,
) {
    resetMessages(errorMessage, infoMessage)
    step.value = if (register) AuthStep.PasswordRegister else AuthStep.PasswordLogin
}

// ── AccountScreen.4 ─────

private fun onUsernameChange(state: MutableState<String>, username: String) { writeLogin(state, username) }
/**
 * Unlike onRegisterSubmit, this handler does not clear messages itself. beginTgRegister clears
 * them once validation passes, so a failed validation overwrites only the error and leaves any
 * notice as it was.
 */
internal fun onRegisterUsernameSubmit(
    usernameCheck: UsernameCheck,
    strings: AppStrings,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    noticeState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    svc: LauncherService,
    jobState: MutableState<Job?>,
    stepState: MutableState<AuthStep>,
) {
    // The nick sent to Telegram registration is the one carried by the Valid result, not the raw
    // text of the field.
    val username = (usernameCheck as? UsernameCheck.Valid)?.username
    if (username == null) {
        writeErrorMessage(errorState, when (usernameCheck) {
            UsernameCheck.Empty -> strings.usernameRequiredForLink
            UsernameCheck.InvalidFormat -> strings.usernameInvalidFormat
            UsernameCheck.Reserved -> strings.usernameReserved
            is UsernameCheck.Valid -> strings.usernameRequiredForLink
        })
        return
    }
    // Only a valid username starts the Telegram registration.
    beginTgRegister(scope, errorState, noticeState, loadingState, svc, jobState, stepState, strings, username)
}
/**
 * Expects step to be a TgWait; the cast throws for any other step. It cancels the job but leaves
 * it stored in jobState, unlike goHub.
 */
private fun onTgWaitCancel(
    step: AuthStep,
    jobState: MutableState<Job?>,
    loadingState: MutableState<Boolean>,
    stepState: MutableState<AuthStep>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
) {
    // Returns to the choice screen the wait step came from.
    readPollJob(jobState)?.cancel()
    writeLoading(loadingState, false)
    writeStep(
        stepState,
        if ((step as AuthStep.TgWait).fromRegister) AuthStep.RegisterChoice else AuthStep.LoginChoice,
    )
    resetMessages(errorState, noticeState)
}
private fun onLoginUsernameChange(state: MutableState<String>, username: String) { writeLogin(state, username) }
private fun onPasswordChange(state: MutableState<String>, password: String) { writePassword(state, password) }
/**
 * Clears messages, then checks the username and the password. The username must be non-blank after
 * trimming. The password is checked only for emptiness and is not trimmed, so a password made of
 * spaces passes this check.
 */
internal fun onLoginSubmit(
    strings: AppStrings,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    svc: LauncherService,
) {
    resetMessages(errorState, noticeState)
    if (readLogin(usernameState).trim().isBlank()) { writeErrorMessage(errorState, strings.usernameRequiredForLink); return }
    if (readPassword(passwordState).isEmpty()) { writeErrorMessage(errorState, strings.passwordRequired); return }
    // The launch works because PasswordLoginSubmit implements suspend (CoroutineScope) -> Unit and
    // serves as the coroutine body. The username and password are read from their states when the
    // coroutine runs.
    scope.launch(
        block = PasswordLoginSubmit(
            loadingState, svc, usernameState, passwordState, strings, noticeState, errorState,
        ),
    )
}
private fun onRegisterUsernameChange(state: MutableState<String>, username: String) { writeLogin(state, username) }
private fun onRegPasswordChange(state: MutableState<String>, password: String) { writePassword(state, password) }
private fun onRegConfirmChange(state: MutableState<String>, confirm: String) { writePassword(state, confirm) }
private fun onCaptchaChange(state: MutableState<String>, captcha: String) { writeCaptchaAnswer(state, captcha) }
/**
 * Checks run in a fixed order and stop at the first failure: username, confirmation match,
 * emptiness, length from 8 to 64 characters, then the captcha. Because the match is checked before
 * emptiness, an empty password with a non-empty confirmation reports a mismatch. "abc" typed in
 * both fields passes the match and emptiness checks, then fails as too short.
 */
internal fun onRegisterSubmit(
    usernameCheck: UsernameCheck,
    strings: AppStrings,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    regPasswordState: MutableState<String>,
    regConfirmState: MutableState<String>,
    captchaIdState: MutableState<String?>,
    captchaState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    svc: LauncherService,
    captchaImageState: MutableState<ImageBitmap?>,
) {
    resetMessages(errorState, noticeState)
    val username = (usernameCheck as? UsernameCheck.Valid)?.username
    if (username == null) {
        writeErrorMessage(errorState, when (usernameCheck) {
            UsernameCheck.Empty -> strings.usernameRequiredForLink
            UsernameCheck.InvalidFormat -> strings.usernameInvalidFormat
            UsernameCheck.Reserved -> strings.usernameReserved
            is UsernameCheck.Valid -> strings.usernameRequiredForLink
        })
        return
    }
    if (readPassword(regPasswordState) != readPassword(regConfirmState)) { writeErrorMessage(errorState, strings.passwordMismatch); return }
    if (readPassword(regPasswordState).isEmpty()) { writeErrorMessage(errorState, strings.passwordRequired); return }
    // length counts UTF-16 chars, so 8 and 64 are accepted while 7 and 65 are rejected.
    if (readPassword(regPasswordState).length < 8) { writeErrorMessage(errorState, strings.passwordTooShort); return }
    if (readPassword(regPasswordState).length > 64) { writeErrorMessage(errorState, strings.passwordTooLong); return }
    // Registration needs both a captcha and its answer.
    val captchaId = readCaptchaId(captchaIdState)
    // A null captcha id, which a failed loadCaptcha leaves behind, or a blank answer is reported
    // with the captcha hint text.
    if (captchaId.isNullOrBlank() || readCaptchaAnswer(captchaState).isBlank()) { writeErrorMessage(errorState, strings.captchaHint); return }
    // The validated username and the captcha id are passed as plain strings captured now. The
    // passwords and the answer are passed as states and read when the request runs.
    scope.launch(
        block = PasswordRegisterSubmit(
            loadingState, svc, username, captchaId, regPasswordState, captchaState, strings,
            regConfirmState, noticeState, errorState, captchaIdState, captchaImageState,
        ),
    )
}

@Composable
private fun usernameLabel(strings: AppStrings) {
    Text(strings.username)
}
/**
 * Renders nothing for null, but an empty string still produces an empty Text.
 */
@Composable
private fun errorText(msg: String?) {
    if (msg != null) Text(msg, color = HfColors.Gold)
}
/**
 * Action row of the NeedUsername step. Continue validates the name and starts a Telegram
 * registration; both buttons are disabled while loading is set.
 */
@Composable
private fun RowScope.registerActions(
    strings: AppStrings,
    usernameCheck: UsernameCheck,
    scope: CoroutineScope,
    svc: LauncherService,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    jobState: MutableState<Job?>,
    stepState: MutableState<AuthStep>,
) {
    // enabled and loading come from the same flag, so the button shows its busy state exactly
    // while it cannot be clicked.
    GlowButton(
        strings.continueAction,
        onClick = {
            onRegisterUsernameSubmit(
                usernameCheck, strings, errorState, scope, noticeState, loadingState, svc, jobState, stepState,
            )
        },
        enabled = !readLoading(loadingState),
        loading = readLoading(loadingState),
        icon = HfIcons.Login,
    )
    // Cancels any stored poll job and clears loading before returning to RegisterChoice. The job
    // reference itself stays in jobState.
    GhostButton(
        text = strings.back,
        onClick = {
            readPollJob(jobState)?.cancel()
            writeLoading(loadingState, false)
            writeStep(stepState, AuthStep.RegisterChoice)
            resetMessages(errorState, noticeState)
        },
        enabled = !readLoading(loadingState),
    )
}

// ── Login: username + password ─────

@Composable
private fun registerUsernameLabel(strings: AppStrings) {
    Text(strings.username)
}
@Composable
private fun registerPasswordLabel(strings: AppStrings) {
    Text(strings.password)
}

/**
 * Action row of the password login step; password login uses no poll job, so Back only switches
 * the step and clears messages.
 */
@Composable
private fun RowScope.loginActions(
    strings: AppStrings,
    scope: CoroutineScope,
    svc: LauncherService,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    stepState: MutableState<AuthStep>,
) {
    // The login handler reads the username and password states at click time.
    GlowButton(
        strings.login,
        onClick = {
            onLoginSubmit(strings, scope, errorState, noticeState, usernameState, passwordState, loadingState, svc)
        },
        enabled = !readLoading(loadingState),
        loading = readLoading(loadingState),
        icon = HfIcons.Login,
    )
    GhostButton(
        text = strings.back,
        onClick = {
            writeStep(stepState, AuthStep.LoginChoice)
            resetMessages(errorState, noticeState)
        },
        enabled = !readLoading(loadingState),
    )
}

// ── AccountScreen.5 ─────

@Composable
private fun BoxScope.AccountHeader(strings: AppStrings) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HfLogo(size = 52.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(strings.accountTitle, style = MaterialTheme.typography.titleLarge, color = HfColors.text)
            Text(
                strings.accountNotAuth,
                style = MaterialTheme.typography.bodySmall,
                color = HfColors.textSecondary,
            )
        }
    }
}

@Composable
private fun UsernameLabel(strings: AppStrings) {
    Text(strings.username)
}

// Shown only when there is a hint to display.
@Composable
private fun UsernameHint(hint: String?) {
    // A non-null empty string still renders an empty Text.
    if (hint != null) {
        Text(hint, color = HfColors.gold)
    }
}

@Composable
private fun PasswordLabel(strings: AppStrings) {
    Text(strings.password)
}

@Composable
private fun PasswordConfirmLabel(strings: AppStrings) {
    Text(strings.passwordConfirm)
}

@Composable
private fun CaptchaLabel(strings: AppStrings) {
    Text(strings.captchaLabel)
}

@Composable
private fun CaptchaHint(strings: AppStrings) {
    Text(strings.captchaHint)
}

/**
 * Action row of the password registration step. Register validates the username again from the
 * current text at click time instead of using the memoized result. Captcha refresh launches
 * CaptchaReload, which sets busy for the fetch, so all three buttons are disabled until a new
 * image arrives or the error is shown.
 */
@Composable
private fun RowScope.RegisterButtons(
    strings: AppStrings,
    scope: CoroutineScope,
    service: LauncherService,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    notice: MutableState<String?>,
    username: MutableState<String>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
    captchaToken: MutableState<String?>,
    captchaAnswer: MutableState<String>,
    captchaQuestion: MutableState<ImageBitmap?>,
    step: MutableState<AuthStep>,
) {
    // The label switches to the busy wording while a registration or a captcha reload runs.
    val registerLabel = if (busy.value) strings.registerBusy else strings.register
    GlowButton(
        text = registerLabel,
        onClick = {
            onRegisterSubmit(
                UsernameChecker.validate(username.value), strings, scope, message, notice, password, passwordConfirm,
                captchaToken, captchaAnswer, busy, service, captchaQuestion,
            )
        },
        enabled = !busy.value,
        busy = busy.value,
        icon = HfIcons.login,
    )
    GhostButton(
        text = strings.captchaRefresh,
        onClick = {
            scope.launch(
                block = CaptchaReload(
                    busy, service, captchaToken, captchaAnswer, captchaQuestion, strings, message,
                ),
            )
        },
        enabled = !busy.value,
    )
    // Back is disabled while busy, so the form cannot be left while a request from this row is in
    // flight.
    GhostButton(
        text = strings.back,
        onClick = {
            step.value = AuthStep.RegisterChoice
            resetMessages(message, notice)
        },
        enabled = !busy.value,
    )
}

// ── AccountScreen.6 ─────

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
    pollJob: MutableState<Job?>,
    username: MutableState<String>,
    loginPassword: MutableState<String>,
    registerPassword: MutableState<String>,
    registerPasswordConfirm: MutableState<String>,
    captchaImage: MutableState<ImageBitmap?>,
    captchaAnswer: MutableState<String>,
    captchaToken: MutableState<String?>,
) {
    // Capturing authStep.value as step lets the TgWait branch smart-cast to read its session, and
    // lets the Cancel handler compare against the step this composition rendered.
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
                    // Both hub buttons clear messages before switching, so an error from a
                    // previous attempt does not follow the user onto the next step.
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
                // The two choice steps share one layout; this flag picks what the Telegram and
                // password buttons lead to.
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
                                // Login skips the username step and starts the Telegram session
                                // straight away; the wait step replaces this screen once the
                                // session is created.
                                beginTgLogin(
                                    scope, authError, authMessage, authBusy, launcherService,
                                    pollJob, authStep, strings,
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
                // goHub also cancels any Telegram wait and clears loading, so Back always lands on
                // a clean hub.
                GhostButton(
                    strings.back,
                    { goHub(pollJob, authBusy, authStep, authError, authMessage) },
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
                // Shares the username state with the password forms; the error under the field
                // comes from the memoized validation in AccountAuthForms.
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.username) },
                    supportingText = { usernameError?.let { Text(it) } },
                    isError = usernameError != null,
                    singleLine = true,
                )
                HfActionRow {
                    // The validation is recomputed at each composition, so Continue submits the
                    // result for the current text.
                    registerActions(
                        strings, UsernameChecker.validate(username.value), scope, launcherService, authBusy,
                        authError, authMessage, pollJob, authStep,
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
                // The QR bitmap is generated once per deep link and remembered; 220 is passed as
                // its size. If generation returns null, the code box is skipped while the bot name
                // and the open button still let the user go on.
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
                // The open-bot button is always enabled, independent of the loading flag set for
                // the whole wait.
                GlowButton(
                    strings.authTgOpenBot,
                    { UrlOpener.openUrl(step.session.deepLink) },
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
                        // Acts only if the step is still the one rendered here. If the poll has
                        // already moved on, a late click does nothing instead of throwing away the
                        // new step; otherwise goHub cancels the wait.
                        if (authStep.value == step) {
                            goHub(pollJob, authBusy, authStep, authError, authMessage)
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
                // The login form shows no validation error under the username; onLoginSubmit only
                // rejects a blank value.
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.username) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = loginPassword.value,
                    onValueChange = { loginPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.password) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                HfActionRow {
                    loginActions(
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
                    label = { Text(strings.username) },
                    supportingText = { usernameError?.let { Text(it) } },
                    isError = usernameError != null,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = registerPassword.value,
                    onValueChange = { registerPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.password) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = registerPasswordConfirm.value,
                    onValueChange = { registerPasswordConfirm.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.passwordConfirm) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                // The captcha box appears only after an image has loaded; a failed load leaves the
                // state null and hides it.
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
                // The answer is cleared on each new captcha, so an answer to an old image is never
                // sent with a new id.
                OutlinedTextField(
                    value = captchaAnswer.value,
                    onValueChange = { captchaAnswer.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.captchaLabel) },
                    supportingText = { Text(strings.captchaHint) },
                    singleLine = true,
                )
                HfActionRow {
                    // The captcha token and image states are passed on so refresh and failed
                    // registration can replace them.
                    RegisterButtons(
                        strings, scope, launcherService, authBusy, authError,
                        authMessage, username, registerPassword, registerPasswordConfirm, captchaToken,
                        captchaAnswer, captchaImage, authStep,
                    )
                }
            }
        }
    }
}

// ── AccountScreenKt ─────

private fun readStep(state: MutableState<AuthStep>): AuthStep = state.value

/**
 * The read and write helpers below are one-line accessors on MutableState.value; writing through
 * them triggers recomposition just like direct assignment.
 */
private fun writeStep(state: MutableState<AuthStep>, value: AuthStep) {
    state.value = value
}

internal fun readLogin(state: MutableState<String>): String = state.value

private fun writeLogin(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readPassword(state: MutableState<String>): String = state.value

internal fun writePassword(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readEmail(state: MutableState<String>): String = state.value

internal fun writeEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCode(state: MutableState<String>): String = state.value

internal fun writeCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCaptchaId(state: MutableState<String?>): String? = state.value

private fun writeCaptchaId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readCaptchaAnswer(state: MutableState<String>): String = state.value

internal fun writeCaptchaAnswer(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCaptchaImage(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun writeCaptchaImage(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

private fun readStatusMessage(state: MutableState<String?>): String? = state.value

internal fun writeStatusMessage(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

internal fun writeErrorMessage(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPollJob(state: MutableState<Job?>): Job? = state.value

private fun writePollJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

// Fetches a fresh captcha and decodes its PNG into the image state.
internal suspend fun loadCaptcha(
    launcherService: LauncherService,
    captchaId: MutableState<String?>,
    captchaInput: MutableState<String>,
    captchaImage: MutableState<ImageBitmap?>,
    strings: AppStrings,
    errorMessage: MutableState<String?>,
) {
    // On success the id is stored and the previous answer cleared before the new image is set, so
    // the id and image stay paired. On failure the id and image are both nulled, which makes
    // onRegisterSubmit refuse to submit until a captcha loads.
    runCatching { launcherService.fetchCaptcha() }
        .onSuccess { response: LauncherCaptchaResponse ->
            writeCaptchaId(captchaId, response.id)
            writeCaptchaAnswer(captchaInput, "")
            // The png field is Base64 text; the decoded bytes go to Skia's encoded-image decoder
            // and are then converted to a Compose ImageBitmap for Image.
            val bytes: ByteArray = Base64.decode(response.png)
            val skiaImage: SkiaImage = SkiaImage.makeFromEncoded(bytes)
            writeCaptchaImage(captchaImage, skiaImage.toComposeImageBitmap())
        }
        .onFailure { error: Throwable ->
            writeCaptchaId(captchaId, null)
            writeCaptchaImage(captchaImage, null)
            // Text priority: the auth exception's userMessage, then the exception message, then
            // the generic loginError, which is not specific to captcha.
            writeErrorMessage(
                errorMessage,
                (error as? LauncherAuthException)?.userMessage
                    ?: error.message
                    ?: strings.loginError,
            )
        }
}

/**
 * Writes "" rather than null; the display code treats blank as hidden.
 */
private fun resetMessages(
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
) {
    writeErrorMessage(errorMessage, "")
    writeStatusMessage(statusMessage, "")
}

/**
 * Order matters: the job is cancelled and its reference dropped first. Loading is then cleared
 * explicitly because the cancelled coroutine never reaches its own writeLoading. The step goes
 * back to Hub and the messages are emptied last.
 */
private fun goHub(
    pollJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    step: MutableState<AuthStep>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
) {
    readPollJob(pollJob)?.cancel()
    writePollJob(pollJob, null)
    writeLoading(loading, false)
    writeStep(step, AuthStep.Hub)
    resetMessages(errorMessage, statusMessage)
}

// Waits in a background job for the Telegram session to complete and updates the form with the outcome.
private fun startTgPoll(
    scope: CoroutineScope,
    pollJob: MutableState<Job?>,
    step: MutableState<AuthStep>,
    loading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    launcherService: LauncherService,
    strings: AppStrings,
    errorMessage: MutableState<String?>,
    tg: TgSessionResponse,
    fromRegister: Boolean,
) {
    // Cancelling any earlier wait first keeps at most one completeTgSession coroutine running from
    // this form. The step and loading flag are set before launching, so the wait screen appears at
    // once.
    readPollJob(pollJob)?.cancel()
    writeStep(step, AuthStep.TgWait(tg, fromRegister))
    // Loading stays true for the whole wait, which disables the buttons that read it until the
    // outcome arrives or the wait is cancelled.
    writeLoading(loading, true)
    writeStatusMessage(statusMessage, "")
    writePollJob(
        pollJob,
        scope.launch {
            // The session code from startTgSession is what the service completes.
            runCatching { launcherService.completeTgSession(tg.code) }
                .onSuccess { account: LauncherAccount ->
                    writeStatusMessage(statusMessage, strings.welcome(account.username))
                    writeLoading(loading, false)
                }
                .onFailure { error: Throwable ->
                    if (error is CancellationException) throw error
                    writeLoading(loading, false)
                    // A link-required error is not shown as an error. It moves to NeedUsername
                    // with both messages cleared, whatever fromRegister was, so the user can enter
                    // a name and start a registration.
                    if (error is TelegramLinkRequiredException) {
                        writeStep(step, AuthStep.NeedUsername)
                        writeStatusMessage(statusMessage, "")
                        writeErrorMessage(errorMessage, "")
                        return@onFailure
                    }
                    val friendly =
                        (error as? LauncherAuthException)?.userMessage
                            ?: when {
                                // Timeout is recognised only from the message text,
                                // case-insensitively, and only when there is no auth userMessage.
                                // For example "Request Timed Out" maps to telegramLinkTimeout,
                                // while any other message is shown as it is.
                                error.message?.contains("timed out", ignoreCase = true) == true ->
                                    strings.telegramLinkTimeout
                                else -> error.message ?: strings.loginError
                            }
                    writeErrorMessage(errorMessage, friendly)
                    // The error is written before the step changes, so the choice screen appears
                    // with the failure already shown under the card.
                    writeStep(
                        step,
                        if (fromRegister) AuthStep.RegisterChoice else AuthStep.LoginChoice,
                    )
                }
        },
    )
}

// ── AccountScreenKt.2 ─────

// Helpers that start a Telegram login or registration session and hand it over to the poller.
internal fun beginTgLogin(
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    service: LauncherService,
    pollJob: MutableState<Job?>,
    step: MutableState<AuthStep>,
    strings: AppStrings,
) {
    // Messages are cleared synchronously on click, but loading is set only once the coroutine
    // starts. A failure to start the session leaves the step unchanged and shows the error.
    resetMessages(errorMessage, statusMessage)
    scope.launch {
        writeLoading(loading, true)
        // "login" is the mode passed to startTgSession; the resulting session is then polled with
        // fromRegister false.
        runCatching { service.startTgSession("login") }
            .onSuccess { session ->
                startTgPoll(scope, pollJob, step, loading, statusMessage, service, strings, errorMessage, session, false)
            }
            .onFailure { e ->
                writeLoading(loading, false)
                // Prefer the auth error's own text, then the exception message, then the generic one.
                val msg = when (e) {
                    is LauncherAuthException -> e.userMessage ?: e.message
                    else -> e.message
                } ?: strings.loginError
                writeErrorMessage(errorMessage, msg)
            }
    }
}

/**
 * Same flow as beginTgLogin, but in "register" mode with the validated nick, and polling with
 * fromRegister true so a failure returns to RegisterChoice.
 */
private fun beginTgRegister(
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    service: LauncherService,
    pollJob: MutableState<Job?>,
    step: MutableState<AuthStep>,
    strings: AppStrings,
    nick: String,
) {
    resetMessages(errorMessage, statusMessage)
    scope.launch {
        writeLoading(loading, true)
        runCatching { service.startTgSession("register", nick) }
            .onSuccess { session ->
                startTgPoll(scope, pollJob, step, loading, statusMessage, service, strings, errorMessage, session, true)
            }
            .onFailure { e ->
                writeLoading(loading, false)
                // Same text priority as the login variant: userMessage, then message, then
                // loginError.
                val msg = when (e) {
                    is LauncherAuthException -> e.userMessage ?: e.message
                    else -> e.message
                } ?: strings.loginError
                writeErrorMessage(errorMessage, msg)
            }
    }
}

/**
 * Logs in with the entered username and password and reports the outcome.
 */
internal class PasswordLoginSubmit(
    private val loading: MutableState<Boolean>,
    private val service: LauncherService,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val strings: AppStrings,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * loading brackets the request and is cleared after either outcome. Success clears only the
     * password, keeping the username in its shared state. Failure shows userMessage, then the
     * exception message, then loginError.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        val result = runCatching {
            service.loginWithPassword(username.value, password.value)
        }
        result.onSuccess { account ->
            password.value = ""
            statusMessage.value = strings.welcome(account.username)
        }.onFailure { error ->
            errorMessage.value =
                (error as? LauncherAuthException)?.userMessage ?: error.message ?: strings.loginError
        }
        loading.value = false
    }
}

/**
 * Registers a new account; on failure shows the error and fetches a fresh captcha.
 */
internal class PasswordRegisterSubmit(
    private val loading: MutableState<Boolean>,
    private val service: LauncherService,
    private val nick: String,
    private val id: String,
    private val registerPassword: MutableState<String>,
    private val captchaAnswer: MutableState<String>,
    private val strings: AppStrings,
    private val registerPasswordConfirm: MutableState<String>,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val captchaId: MutableState<String?>,
    private val captchaBitmap: MutableState<ImageBitmap?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Success clears both password fields and the captcha answer. On failure the error is shown
     * and a new captcha is fetched, because a failed registration leaves the old captcha unusable.
     * If that fetch fails too, its error replaces the registration error. loading is cleared only
     * after the reload finishes.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        val result = runCatching {
            service.registerWithPassword(
                nick,
                registerPassword.value,
                id,
                captchaAnswer.value,
            )
        }
        result.onSuccess { account ->
            registerPassword.value = ""
            registerPasswordConfirm.value = ""
            captchaAnswer.value = ""
            statusMessage.value = strings.welcome(account.username)
        }.onFailure { error ->
            errorMessage.value =
                (error as? LauncherAuthException)?.userMessage ?: error.message ?: strings.loginError
            loadCaptcha(service, captchaId, captchaAnswer, captchaBitmap, strings, errorMessage)
        }
        loading.value = false
    }
}

/**
 * Fetches a new captcha while showing the loading state.
 */
internal class CaptchaReload(
    private val loading: MutableState<Boolean>,
    private val service: LauncherService,
    private val captchaId: MutableState<String?>,
    private val captchaAnswer: MutableState<String>,
    private val captchaBitmap: MutableState<ImageBitmap?>,
    private val strings: AppStrings,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * loadCaptcha reports its own fetch errors into errorMessage, so loading is reset after a
     * failed fetch as well.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        loadCaptcha(service, captchaId, captchaAnswer, captchaBitmap, strings, errorMessage)
        loading.value = false
    }
}

/**
 * Cancels the running poll job, if any, when the effect leaves the composition.
 */
class PollJobCancelOnDispose(
    private val pollJob: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * Cancelling is enough here: the pollJob state is remembered in the same composable as the
     * effect, so it leaves the composition together with it.
     */
    override fun dispose() {
        pollJob.value?.cancel()
    }
}
