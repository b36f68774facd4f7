/*
 * Drives SettingsScreen in English through ComposeTestScene, then checks what reached the config,
 * either through LauncherConfigStore.loadConfig or through a newly started service. After each
 * click or typing, the scene settles 1500 ms so the delayed save fires before the scene is closed.
 */
package screens

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.LauncherConfigStore
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.SystemProfileCache
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.ProvideAppLocale
import dev.dorravo.launcher.ui.i18n.stringsEn
import dev.dorravo.launcher.ui.screens.SettingsScreen
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach

/** The settings page as the program shows it, on a LauncherService started as at program start. */
class SettingsScreenTest {

    @BeforeEach
    fun tempHome() {
        System.setProperty("user.home", Files.createTempDirectory("hf-screens-home").toString())
    }

    /**
     * runBlocking waits for the startup bootstrap, so config.value is loaded before any scene is
     * built.
     */
    private fun startedService(): LauncherService = LauncherService().also { runBlocking { it.runStartupBootstrap() } }

    @Test
    fun aToggledSettingIsSavedAndReadBackAfterARestart() {
        val service = startedService()
        // The default is off, so one click must turn it on.
        assertFalse(service.config.value.launch.fullscreen)

        ComposeTestScene { ProvideAppLocale(AppLocale.EN) { SettingsScreen(service) } }.use { scene ->
            scene.settle()
            scene.click(stringsEn.settingsFullscreen)
            // The page saves shortly (400 ms) after an edit.
            scene.settle(1500)
        }

        assertTrue(LauncherConfigStore.loadConfig().launch.fullscreen, "the change did not reach the config file")
        // A second, independent service must also read the value back, not just the file loader.
        assertTrue(startedService().config.value.launch.fullscreen, "the change is not read back on the next start")
    }

    @Test
    fun theRecommendedRamResetIsSaved() {
        val service = startedService()
        // A 1536 MB max under the MINIMAL preset is saved before the screen opens, so the reset
        // can be seen overwriting a stored value.
        service.saveConfig(service.config.value.let { it.copy(launch = it.launch.copy(preset = LaunchPreset.MINIMAL, ramMaxMb = 1536)) })
        ComposeTestScene { ProvideAppLocale(AppLocale.EN) { SettingsScreen(service) } }.use { scene ->
            scene.settle()
            scene.click(stringsEn.settingsResetRecommendedRam)
            scene.settle(1500)
        }
        // The expected value comes from the same bounds function for MINIMAL and this machine's
        // profile, so the test does not depend on the host's memory.
        val (_, recommendedMax) = LaunchSettings.ramBoundsFor(LaunchPreset.MINIMAL, SystemProfileCache.resolveProfile())
        assertEquals(recommendedMax, LauncherConfigStore.loadConfig().launch.ramMaxMb)
    }

    @Test
    fun jvmArgumentsTypedWithASpaceAreSavedAsTwo() {
        val service = startedService()
        ComposeTestScene { ProvideAppLocale(AppLocale.EN) { SettingsScreen(service) } }.use { scene ->
            scene.settle()
            scene.click(stringsEn.settingsJvmArgs)
            scene.settle()
            // The manual field appears only after the JVM arguments section is opened. It must be
            // the only editable field for type to work.
            scene.click(stringsEn.settingsManualJvmArgs)
            // The trailing space ends the first argument, so two type calls give two list entries
            // and no blank one.
            scene.type("-XX:+UseG1GC ")
            scene.type("-Dhs.test=1")
            scene.settle(1500)
        }
        assertEquals(listOf("-XX:+UseG1GC", "-Dhs.test=1"), LauncherConfigStore.loadConfig().launch.jvmArgs)
    }
}
