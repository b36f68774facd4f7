package dev.dorravo.launcher

import dev.dorravo.launcher.profile.ProfileCreator
import kotlinx.coroutines.CoroutineScope

/** Runs [ProfileCreator] inside `runCatching`, so any failure is ignored. */
class ProfileSetupCoroutine(
    private val profileName: String,
    private val profileDir: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The scope is unused and whatever run() returns is discarded.
        runCatching { ProfileCreator(profileName, profileDir).run() }
    }
}
