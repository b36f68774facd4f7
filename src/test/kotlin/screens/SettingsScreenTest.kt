package screens

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.LauncherConfigStore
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

    private fun startedService(): LauncherService = LauncherService().also { runBlocking { it.runStartupBootstrap() } }

    @Test
    fun aToggledSettingIsSavedAndReadBackAfterARestart() {
        val service = startedService()
        assertFalse(service.config.value.launch.fullscreen)

        ComposeTestScene { ProvideAppLocale(AppLocale.EN) { SettingsScreen(service) } }.use { scene ->
            scene.settle()
            scene.click(stringsEn.settingsFullscreen)
            // The page saves shortly (400 ms) after an edit.
            scene.settle(1500)
        }

        assertTrue(LauncherConfigStore.loadConfig().launch.fullscreen, "the change did not reach the config file")
        assertTrue(startedService().config.value.launch.fullscreen, "the change is not read back on the next start")
    }

    @Test
    fun jvmArgumentsTypedWithASpaceAreSavedAsTwo() {
        val service = startedService()
        ComposeTestScene { ProvideAppLocale(AppLocale.EN) { SettingsScreen(service) } }.use { scene ->
            scene.settle()
            scene.click(stringsEn.settingsJvmArgs)
            scene.settle()
            scene.click(stringsEn.settingsManualJvmArgs)
            scene.type("-XX:+UseG1GC ")
            scene.type("-Dhs.test=1")
            scene.settle(1500)
        }
        assertEquals(listOf("-XX:+UseG1GC", "-Dhs.test=1"), LauncherConfigStore.loadConfig().launch.jvmArgs)
    }
}
