/*
 * Checks that App shows the onboarding on a fresh home and switches to Home once
 * onboardingComplete is saved. The switch is checked in the running scene and again with a new
 * service. Each test sets a new temporary user.home before any service is created, so no config
 * from an earlier run is read.
 */
package screens

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.ui.App
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.stringsFor
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach

/** The launcher's root composable: onboarding on a first run, the launcher itself once the config says it is done. */
class OnboardingGateTest {

    @BeforeEach
    fun tempHome() {
        System.setProperty("user.home", Files.createTempDirectory("hf-screens-home").toString())
    }

    private fun startedService(): LauncherService = LauncherService().also { runBlocking { it.runStartupBootstrap() } }

    @Test
    fun onboardingIsShownOnlyUntilTheConfigSaysItIsComplete() {
        val service = startedService()
        // Strings are taken for the locale stored in the service's config, so the title check does
        // not assume a fixed language.
        val strings = stringsFor(AppLocale.fromTag(service.config.value.ui.locale))
        assertFalse(service.config.value.onboardingComplete)

        ComposeTestScene { App(service) }.use { scene ->
            scene.settle()
            assertTrue(scene.hasText(strings.onboardingTitle), "a first run shows the onboarding: ${scene.texts()}")

            // The scene is not rebuilt, so the switch below must come from App reacting to the
            // saved config.
            service.saveConfig(service.config.value.copy(onboardingComplete = true))
            scene.settle()
            assertFalse(scene.hasText(strings.onboardingTitle), "the onboarding stays after it was completed")
            assertTrue(scene.hasText(strings.homeServerTile), "Home follows the onboarding: ${scene.texts()}")
        }

        // The next start reads the completed flag back and goes straight to the launcher.
        ComposeTestScene { App(startedService()) }.use { scene ->
            scene.settle()
            assertFalse(scene.hasText(strings.onboardingTitle))
        }
    }
}
