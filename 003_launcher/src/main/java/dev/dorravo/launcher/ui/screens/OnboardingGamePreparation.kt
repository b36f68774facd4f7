package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.MutableState

import dev.dorravo.launcher.LauncherService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Prepares the game behind the onboarding overlay:
 *
 *  - [LauncherService.preferredLaunchInstance] — the instance to prepare;
 *  - [LauncherService.ensureJavaForInstance] — Java runtime for that instance;
 *  - [LauncherService.ensureMinecraftReady] — game files.
 *
 * Onboarding is marked finished only when every step succeeds; the preparing flag is always cleared.
 * [CancellationException] is rethrown; other errors are routed to the service's error reporter.
 */
internal class OnboardingGamePreparation(
    private val service: LauncherService,
    private val finished: MutableState<Boolean>,
    private val preparing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val instance = service.preferredLaunchInstance()
            service.ensureJavaForInstance(instance)
            service.ensureMinecraftReady()
            // This is set only after all three steps return; a failure in any step leaves
            // onboarding unfinished.
            finished.value = true
        } catch (error: CancellationException) {
            // The cancellation is rethrown so it propagates. finished stays false, and the finally
            // block still clears preparing.
            throw error
        } catch (error: Exception) {
            service.reportError("Prepare game", error)
        } finally {
            // This runs on success, failure and cancellation alike, so the preparing state never
            // sticks.
            preparing.value = false
        }
    }
}
