package dev.dorravo.launcher.cache

import dev.dorravo.launcher.auth.AccountRequiredException
import dev.dorravo.launcher.auth.AccountStore
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.AuthClient
import dev.dorravo.launcher.auth.AuthStateFactory
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.errors.ErrorClassifier
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.profile.ProfileClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Tracks the Horizon player profile of the current account, together with
 * its loading state and the last load error.
 */
class SessionManager(
  private val authRepository: AccountStore,
  private val configProvider: () -> LauncherConfig,
  private val onAccountChanged: (LauncherAccount) -> Unit
) {
  companion object {
    private const val PROFILE_CACHE_MILLIS = 5 * 60 * 1000L
  }

  private val _profile = MutableStateFlow<PlayerProfileSnapshot?>(null)
  val profile: StateFlow<PlayerProfileSnapshot?> get() = _profile

  private val _loading = MutableStateFlow(false)
  val loading: StateFlow<Boolean> get() = _loading

  private val _error = MutableStateFlow<String?>(null)
  val error: StateFlow<String?> get() = _error

  /**
   * Written on the IO dispatcher and read on the calling thread.
   */
  @Volatile
  private var lastRefreshMillis: Long = 0L

  fun reset() {
    _profile.value = null
    _error.value = null
    lastRefreshMillis = 0L
  }

  fun isHorizonAccount(): Boolean =
    authRepository.current()?.type == AccountType.HORIZON

  /**
   * Refreshes the profile for the current account if it is a Horizon account.
   * Cache window is 5 minutes unless [force] is true.
   */
  suspend fun refreshProfile(force: Boolean) {
    val account = authRepository.current()
    if (account == null || account.type != AccountType.HORIZON) {
      // No account or a non-Horizon account clears the profile, error and timestamp. The loading
      // flag is left unchanged.
      reset()
      return
    }

    val now = System.currentTimeMillis()
    // A cached profile is reused only when not forced, a profile is present, and under 300,000 ms
    // have passed since the last successful fetch. A null profile always triggers a fetch.
    if (!force && _profile.value != null && now - lastRefreshMillis < PROFILE_CACHE_MILLIS) return

    _loading.value = true
    _error.value = null

    // The client is built on each call, so a changed websiteUrl takes effect on the next refresh.
    val client = ProfileClient(configProvider().websiteUrl)
    withContext(Dispatchers.IO) {
      runCatching { client.fetchProfile(account.username) }
        .onSuccess { snapshot ->
          _profile.value = snapshot
          // The timestamp is also set for a null snapshot. The profile is null then, so the cache
          // check still refetches.
          lastRefreshMillis = System.currentTimeMillis()
          if (snapshot == null) {
            _error.value = "Профиль не найден"
          }
        }
        .onFailure { error ->
          if (!ErrorClassifier.isExpected(error)) {
            _error.value = error.message ?: "Не удалось загрузить профиль"
          }
        }
    }

    _loading.value = false
  }

  /**
   * Logs in with the given credentials, makes the result the active account
   * and reloads its profile.
   */
  suspend fun login(username: String, password: String): LauncherAccount {
    val client = AuthClient(configProvider().websiteUrl)
    val response = client.login(username, password)
    onAccountChanged(response)
    refreshProfile(force = true)
    return authRepository.current()!!
  }

  suspend fun loginWithToken(token: String): LauncherAccount {
    val client = AuthClient(configProvider().websiteUrl)
    val response = client.loginWithToken(token)
    onAccountChanged(response)
    refreshProfile(force = true)
    return authRepository.current()!!
  }

  /** Completes an account link by code; returns null if the link is not complete. */
  suspend fun completeLink(code: String): LauncherAccount? {
    val client = AuthClient(configProvider().websiteUrl)
    val status = client.linkStatus(code)
    // The link counts only when it is linked and both username and uuid are non-blank.
    if (!status.linked || status.username.isNullOrBlank() || status.uuid.isNullOrBlank()) {
      return null
    }
    val account = AuthStateFactory.create(status.username, status.uuid)
    onAccountChanged(account)
    refreshProfile(force = true)
    return authRepository.current()
  }

  /** Returns the current Horizon account or throws AccountRequiredException. */
  fun requireHorizonAccount(): LauncherAccount {
    val account = authRepository.current()
    // A null account also fails this check, because null?.type is not HORIZON.
    if (account?.type != AccountType.HORIZON) {
      throw AccountRequiredException()
    }
    return account
  }

  /** Clears the current account if it is an offline one. */
  fun removeOfflineAccount(): Boolean {
    val account = authRepository.current() ?: return false
    if (account.type != AccountType.OFFLINE) return false

    authRepository.clear()
    return true
  }
}
