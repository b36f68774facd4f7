/*
 * Renders the account sign-in form for one authentication step: a bold title, a muted subtitle
 * that depends on the step, then the composable for that step. The function keeps no state of its
 * own. The loading flag, error text, form fields and captcha data all come in as parameters, and
 * changes go back out through the onLoadingChange, onError, onHint, onStepChange and
 * onPendingMicrosoftRequestId callbacks. Each step composable gets the caller's coroutine scope
 * and LauncherService, so any work it launches is tied to that scope.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.UsernameChecker
import dev.dorravo.launcher.auth.UsernameValidation
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.HfLayout
import dev.dorravo.launcher.ui.components.PackCover
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius

// AccountAuthForms: moved to AccountScreen.kt (with the steps of AccountScreen.6).

@Composable
private fun AccountAuthFormContent(
    s: AppStrings,
    step: AuthStep,
    usernameValidationError: String?,
    loading: Boolean,
    error: String,
    hint: String,
    scope: kotlinx.coroutines.CoroutineScope,
    service: LauncherService,
    onLoadingChange: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onHint: (String) -> Unit,
    onStepChange: (AuthStep) -> Unit,
    onPendingMicrosoftRequestId: (String?) -> Unit,
    username: String,
    password: String,
    confirmPassword: String,
    email: String,
    captchaImage: ImageBitmap?,
    captchaAnswer: String,
    captchaId: String?,
) {
    // ========== UI ==========
    Text(s.accountPickTitle, fontWeight = FontWeight.Bold, color = Color.White)
    // The subtitle comes from a when expression with no else branch, so it must cover every
    // AuthStep value. A new step will not compile until it gets a string here. For example,
    // PasswordRegister shows s.passwordRegisterHint under the shared title.
    Text(when (step) {
        AuthStep.Hub -> s.accountPickSub
        AuthStep.MicrosoftLink -> s.msLinkOpen
        AuthStep.PasswordLogin -> s.passwordLoginHint
        AuthStep.PasswordRegister -> s.passwordRegisterHint
        AuthStep.LinkExisting -> s.linkExistingIntro
        AuthStep.LinkOnboarding -> s.linkOnboardingIntro
    }, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)

    // Auth step navigation
    when (step) {
        // The hub step receives no form fields and no onHint; it can only toggle loading, report
        // an error or change the step.
        AuthStep.Hub -> AuthHubStep(s, loading, scope, service, onLoadingChange, onError, onStepChange)
        // Of all the steps, only this one gets neither the strings nor the loading flag.
        AuthStep.MicrosoftLink -> AuthMicrosoftLinkStep(scope, service, onHint, onPendingMicrosoftRequestId, onStepChange)
        // Login receives the current error text but none of the hoisted field values.
        AuthStep.PasswordLogin -> AuthPasswordLoginStep(s, loading, error, scope, service, onLoadingChange, onError, onHint, onStepChange)
        // Registration is the only step that receives the username validation error and the
        // captcha image, answer and id.
        AuthStep.PasswordRegister -> AuthPasswordRegisterStep(
            s, usernameValidationError, error, loading, captchaImage, captchaAnswer, captchaId,
            scope, service, onLoadingChange, onError, onHint, onStepChange,
            username, password, confirmPassword, email,
        )
        // Linking reuses the hoisted username and password and can record a pending Microsoft
        // request id.
        AuthStep.LinkExisting -> AuthLinkExistingStep(
            s, loading, scope, service, onLoadingChange, onError, onHint,
            onStepChange, onPendingMicrosoftRequestId, username, password,
        )
        // The order here is username, email, password, unlike registration's username, password,
        // confirmPassword, email. Keep the positional arguments aligned with each callee.
        AuthStep.LinkOnboarding -> AuthLinkOnboardingStep(
            s, loading, scope, service, onLoadingChange, onError,
            onHint, onStepChange, onPendingMicrosoftRequestId, username, email, password,
        )
    }
}
