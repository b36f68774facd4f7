/*
 * Coordinates launcher sign-in flows and the cached player profile that follows a successful
 * sign-in. Each sign-in method builds an AuthClient from the current website URL, passes the
 * resulting account to the injected listener, forces a profile refresh, then returns the account
 * read back from the store. Profile, loading flag and status message live in mutable state flows
 * exposed read-only. The refresh-time stamp guards against refetching within five minutes, and
 * clearing the session resets all of this state except the loading flag.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.auth.AccountFactory
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.AuthClient
import dev.dorravo.launcher.auth.HorizonLoginRequiredException
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.auth.LauncherAccountStore
import dev.dorravo.launcher.auth.LauncherAuthException
import dev.dorravo.launcher.auth.LauncherCaptchaResponse
import dev.dorravo.launcher.auth.PasswordResetStartResponse
import dev.dorravo.launcher.auth.PasswordResetStatusResponse
import dev.dorravo.launcher.auth.TelegramLinkRequiredException
import dev.dorravo.launcher.auth.TgSessionResponse
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.profile.ProfileClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Account auth ([AuthClient]) plus profile fetch ([ProfileClient]). Exposes [profile]/[loading]/[statusMessage].
 */
class AuthSessionManager(
    private val accountStore: LauncherAccountStore,
    private val configProvider: () -> LauncherConfig,
    private val accountListener: (LauncherAccount) -> Unit,
) {
    /**
     * The mutable flows are internal so the profile loader can write them, while callers outside
     * the module only see the read-only views below.
     */
    internal val profileState = MutableStateFlow<PlayerProfileSnapshot?>(null)
    val profile: StateFlow<PlayerProfileSnapshot?> = profileState

    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState

    internal val statusMessageState = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = statusMessageState

    /**
     * Volatile so the timestamp written during a load on the IO dispatcher is visible to the
     * throttle check and clearSession on other threads; zero means no profile has been synced.
     */
    @Volatile
    internal var lastSyncTime = 0L

    /**
     * Leaves loadingState alone, so an in-flight refresh still resets it in its own finally block.
     */
    fun clearSession() {
        profileState.value = null
        statusMessageState.value = null
        lastSyncTime = 0L
    }

    /**
     * A missing account yields null, which is not HORIZON, so the result is false.
     */
    fun isHorizonAccount(): Boolean = accountStore.account?.type == AccountType.HORIZON

    /**
     * Non-HORIZON or absent accounts wipe the cached session instead of fetching anything.
     */
    suspend fun refreshProfile(force: Boolean) {
        val currentAccount = accountStore.account ?: run {
            clearSession()
            return
        }
        if (currentAccount.type != AccountType.HORIZON) {
            clearSession()
            return
        }
        // Example: with force false, a non-null profile and lastSyncTime 200000 ms ago, 200000 <
        // 300000 so the method returns without loading.
        val now = System.currentTimeMillis()
        // Skip the refresh while a recently loaded profile is still cached.
        if (!force && profileState.value != null && now - lastSyncTime < 5 * 60 * 1000L) {
            return
        }
        loadingState.value = true
        statusMessageState.value = null

        // A fresh client per call picks up any change to the configured website URL.
        val client = ProfileClient(configProvider().websiteUrl)
        try {
            withContext(Dispatchers.IO, ProfileLoadCoroutine(client, currentAccount, this))
        } finally {
            // The finally block clears the loading flag even when the load throws or is cancelled.
            loadingState.value = false
        }
    }

    suspend fun loginWithPassword(login: String, password: String): LauncherAccount {
        val account = AuthClient(configProvider().websiteUrl).login(login, password)
        accountListener(account)
        refreshProfile(true)
        // Returns the stored account rather than the one from login, so the listener must have
        // saved it to the store; otherwise the !! throws.
        return accountStore.account!!
    }

    suspend fun fetchCaptcha(): LauncherCaptchaResponse = AuthClient(configProvider().websiteUrl).fetchCaptcha()

    /**
     * Uses the register call with the captcha answer, then follows the same listener, refresh and
     * read-back sequence as password login.
     */
    suspend fun loginWithCaptchaChallenge(login: String, password: String, captchaId: String, captchaAnswer: String): LauncherAccount {
        val account = AuthClient(configProvider().websiteUrl).register(login, password, captchaId, captchaAnswer)
        accountListener(account)
        refreshProfile(true)
        return accountStore.account!!
    }

    suspend fun loginWithToken(code: String): LauncherAccount {
        val account = AuthClient(configProvider().websiteUrl).loginWithAuthCode(code)
        accountListener(account)
        refreshProfile(true)
        return accountStore.account!!
    }

    suspend fun checkLinkStatus(token: String): LauncherAccount? {
        val status = AuthClient(configProvider().websiteUrl).getLinkStatus(token)
        val linkedLogin = status.username
        val linkedUuid = status.uuid
        // Returns null unless the link is confirmed and both username and uuid are non-blank; only
        // then is an account created and stored.
        if (!status.linked || linkedLogin.isNullOrBlank() || linkedUuid.isNullOrBlank()) return null
        accountListener(AccountFactory.createAccount(linkedLogin, linkedUuid))
        refreshProfile(true)
        return accountStore.account
    }

    suspend fun createTgSession(login: String, password: String?): TgSessionResponse {
        val client = AuthClient(configProvider().websiteUrl)
        return client.startTgSession(login, password)
    }

    suspend fun startPasswordReset(login: String): PasswordResetStartResponse {
        val client = AuthClient(configProvider().websiteUrl)
        return client.startPasswordReset(login)
    }

    suspend fun getPasswordResetStatus(token: String): PasswordResetStatusResponse {
        val client = AuthClient(configProvider().websiteUrl)
        // Polls with the fixed arguments 600_000L and null.
        return client.pollPasswordReset(token, 600_000L, null)
    }

    suspend fun signInWithCode(token: String, code: String): LauncherAccount {
        val client = AuthClient(configProvider().websiteUrl)
        val account = client.finishPasswordReset(token, code)
        accountListener(account)
        refreshProfile(true)
        return accountStore.account!!
    }

    /**
     * Fails with a 401 before any network call when the stored account has no cabinet token;
     * otherwise returns whatever string changePassword yields.
     */
    suspend fun getCabinetUrl(newPassword: String): String {
        val cabinetToken = accountStore.account?.cabinetToken
        if (cabinetToken.isNullOrBlank()) {
            throw LauncherAuthException(401, """{"statusMessage":"Сессия истекла"}""")
        }
        val client = AuthClient(configProvider().websiteUrl)
        return client.changePassword(cabinetToken, newPassword)
    }

    suspend fun loginWithTelegram(token: String): LauncherAccount {
        val client = AuthClient(configProvider().websiteUrl)
        val status = client.pollTgStatus(token, 600_000L, null)
        // Only "approved" produces an account; "expired", "error", "needs_username" and any
        // unlisted status all throw.
        when (status.status) {
            "expired" -> throw LauncherAuthException(401, "Сессия истекла")
            "error" -> throw LauncherAuthException(400, status.message ?: "Ошибка Telegram-авторизации")
            "needs_username" -> throw TelegramLinkRequiredException()
            "approved" -> {
                val statusLogin = status.username
                val statusUuid = status.uuid
                if (statusLogin.isNullOrBlank() || statusUuid.isNullOrBlank()) {
                    throw LauncherAuthException(500, "Invalid tg-status approved response")
                }
                val statusCabinetToken = status.cabinetToken
                val statusCabinetExpiresAt = status.cabinetExpiresAt
                // The cabinet token must be exactly 64 lowercase hex characters, and a missing
                // expiry counts as 0, which is never after the current time, so it is rejected.
                if (statusCabinetToken == null || !statusCabinetToken.matches(Regex("[a-f0-9]{64}")) || (statusCabinetExpiresAt ?: 0L) <= System.currentTimeMillis()) {
                    throw LauncherAuthException(500, "Invalid tg-status approved response")
                }
                accountListener(AccountFactory.createAccount(statusLogin, statusUuid, statusCabinetToken, statusCabinetExpiresAt))
                refreshProfile(true)
                return accountStore.account!!
            }
            else -> throw LauncherAuthException(500, "Unexpected tg status: ${status.status}")
        }
    }

    /**
     * A null account also fails the check, since null?.type is not HORIZON, so callers always get
     * a non-null HORIZON account or the exception.
     */
    fun requireHorizonAccount(): LauncherAccount {
        val currentAccount = accountStore.account
        if (currentAccount?.type != AccountType.HORIZON) {
            throw HorizonLoginRequiredException()
        }
        return currentAccount
    }

    /**
     * Returns true only when an OFFLINE account was present and cleared; profile flows are not
     * reset here.
     */
    fun logoutIfOffline(): Boolean {
        val currentAccount = accountStore.account ?: return false
        if (currentAccount.type != AccountType.OFFLINE) {
            return false
        }
        accountStore.clearAccount()
        return true
    }

    companion object
}
