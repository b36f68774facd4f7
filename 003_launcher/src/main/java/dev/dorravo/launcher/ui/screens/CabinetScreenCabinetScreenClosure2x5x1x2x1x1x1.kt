/*
 * Fetches a ticket from the client and opens its URL; any exception from either step is caught and
 * its message stored in the shared error state.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState

import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.profile.CabinetClient

import kotlinx.coroutines.CoroutineScope

internal class CabinetScreenCabinetScreenClosure2x5x1x2x1x1x1(
    private val client: CabinetClient,
    private val error: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val ticket = client.fetchTicket()
            UrlOpener.open(ticket.url)
        }.onFailure {
            // A null message sets the state to null.
            error.value = it.message
        }
    }
}
