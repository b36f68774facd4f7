/*
 * Keeps the launcher's one current account in a MutableStateFlow that starts as null, and exposes
 * it read-only as accountFlow for collectors. All write methods replace that single value and
 * clearing sets it back to null, so the last call wins.
 */
package dev.dorravo.launcher.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LauncherAccountStore {
    private val accountState = MutableStateFlow<LauncherAccount?>(null)
    val accountFlow: StateFlow<LauncherAccount?> = accountState.asStateFlow()

    /**
     * JvmName renames the getter so Java sees currentAccount(), which avoids a clash with
     * getAccount().
     */
    @get:JvmName("currentAccount")
    val account: LauncherAccount? get() = accountState.value

    fun accountFlow(): StateFlow<LauncherAccount?> = accountFlow

    fun getAccount(): LauncherAccount? = accountState.value

    fun setAccount(account: LauncherAccount?) {
        accountState.value = account
    }

    fun storeAccount(account: LauncherAccount) {
        accountState.value = account
    }

    fun save(account: LauncherAccount) = storeAccount(account)

    /** Аккаунт из сохранённого конфига становится текущим. */
    fun syncFromConfig(account: LauncherAccount?) {
        accountState.value = account
    }

    fun clearAccount() {
        accountState.value = null
    }
}
