package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.ui.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches a new captcha while showing the loading state.
 */
internal class AccountScreenAccountAuthFormsClosure3x2x1x27x2x1x1(
    private val loading: MutableState<Boolean>,
    private val service: LauncherService,
    private val captchaId: MutableState<String?>,
    private val captchaAnswer: MutableState<String>,
    private val captchaBitmap: MutableState<ImageBitmap?>,
    private val strings: AppStrings,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        loadCaptcha(service, captchaId, captchaAnswer, captchaBitmap, strings, errorMessage)
        loading.value = false
    }
}
