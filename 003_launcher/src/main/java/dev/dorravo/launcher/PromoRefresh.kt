/*
 * Refreshes the promo as a suspend step and discards any exception the service throws.
 */
package dev.dorravo.launcher

import kotlinx.coroutines.CoroutineScope

internal class PromoRefresh(private val service: LauncherService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { service.refreshPromo() }
    }
}
