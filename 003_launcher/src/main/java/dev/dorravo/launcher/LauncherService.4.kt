package dev.dorravo.launcher

import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherCaptchaResponse
import dev.dorravo.launcher.auth.PasswordResetStartResponse
import dev.dorravo.launcher.auth.PasswordResetStatusResponse
import dev.dorravo.launcher.auth.TgSessionResponse
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.paths.LauncherPaths
import dev.dorravo.launcher.session.AuthSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class LauncherService {
    private val instanceManager: InstanceRegistry
    private val _config: MutableStateFlow<LauncherConfig>
    private val serviceScope: CoroutineScope
    private lateinit var auth: AuthSessionManager
    private val javaDiscoveryCache: AtomicReference<List<JavaInstallation>>
    private var javaDiscoveryRefreshJob: Job? = null

    suspend fun fetchCaptcha(): LauncherCaptchaResponse =
        auth.fetchCaptcha()

    suspend fun registerWithPassword(
        username: String,
        password: String,
        captchaId: String,
        captchaAnswer: String,
    ): LauncherAccount = auth.loginWithCaptchaChallenge(username, password, captchaId, captchaAnswer).also {
        if (it.type == AccountType.HORIZON) startBackgroundPrewarm()
    }

    suspend fun loginWithTelegramCode(code: String): LauncherAccount =
        auth.loginWithToken(code).also { startBackgroundPrewarm() }

    suspend fun completeTelegramLink(code: String): LauncherAccount? =
        auth.checkLinkStatus(code)?.also { startBackgroundPrewarm() }

    suspend fun startTgSession(mode: String, username: String? = null): TgSessionResponse =
        auth.createTgSession(mode, username)

    suspend fun startPasswordReset(username: String): PasswordResetStartResponse =
        auth.startPasswordReset(username)

    suspend fun pollPasswordReset(code: String): PasswordResetStatusResponse =
        auth.getPasswordResetStatus(code)

    suspend fun finishPasswordReset(code: String, password: String): LauncherAccount =
        auth.signInWithCode(code, password).also { startBackgroundPrewarm() }

    suspend fun changePassword(password: String): String =
        auth.getCabinetUrl(password)

    suspend fun completeTgSession(code: String): LauncherAccount =
        auth.loginWithTelegram(code).also { startBackgroundPrewarm() }

    fun setPrimaryInstance(id: String) {
        instanceManager.findInstance(id) ?: error("Сборка не найдена")
        saveConfig(_config.value.copy(activeInstanceId = id))
    }

    fun discoverJava(): List<JavaInstallation> {
        val cached = javaDiscoveryCache.get()
        if (cached.isNotEmpty()) {
            return cached
        }
        refreshJavaDiscoveryCache()
        return availableJavaInstallations()
    }

    suspend fun discoverJavaPhased(
        onPartial: (List<JavaInstallation>) -> Unit = {},
    ): List<JavaInstallation> = JavaDiscovery.discoverPhased(_config.value.java, LauncherPaths.javaDir, onPartial).also {
        javaDiscoveryCache.set(it)
    }

    private fun availableJavaInstallations(): List<JavaInstallation> =
        JavaDiscovery.mergeInstallations(
            JavaDiscovery.discoverQuick(_config.value.java, LauncherPaths.javaDir),
            javaDiscoveryCache.get(),
        )

    // Does nothing while a previous refresh is still running.
    fun refreshJavaDiscoveryCache() {
        val activeJob = javaDiscoveryRefreshJob
        if (activeJob?.isActive == true) return
        javaDiscoveryRefreshJob = serviceScope.launch(Dispatchers.IO) {
            runCatching {
                javaDiscoveryCache.set(JavaDiscovery.discoverOrdered())
                refreshReadiness()
            }.onFailure { error ->
                FileLogger.error("Java discovery cache refresh", error)
            }
        }
    }

    fun resolveJavaForInstance(instance: LauncherInstance, config: LauncherConfig = _config.value): JavaInstallation =
        JavaRuntimeResolver.resolveForInstance(
            instance = instance,
            config = config.java,
            installations = availableJavaInstallations(),
        )

    fun resolveJavaForMajor(major: Int, config: LauncherConfig): JavaInstallation =
        JavaRuntimeResolver.resolveForMajor(
            major = major,
            config = config.java,
            installations = availableJavaInstallations(),
        )

    companion object
}
