/*
 * Covers LauncherConfigStore's load/save round trip and its recovery paths. The cases are a
 * missing file, an unparsable file that is moved aside to a config.json.corrupt- copy, and a
 * broken file restored from config.json.bak. Before each test the config file and its backup are
 * deleted and the recovery message is cleared, because the store is a shared object and state from
 * one test would otherwise leak into the next.
 */
package dev.dorravo.launcher.foundation

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.BackgroundMode
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.LauncherConfigStore
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConfigStoreTest {
    @BeforeTest
    fun clean() {
        // Reading the lazy property points user.home at a temp folder, and this has to happen
        // before configFile is used below.
        TestHome.dir
        Files.deleteIfExists(LauncherPaths.configFile)
        Files.deleteIfExists(LauncherPaths.configFile.resolveSibling("config.json.bak"))
        LauncherConfigStore.clearRecoveryMessage()
    }

    @Test
    fun savedConfigIsReadBack() {
        val base = LauncherConfigStore.loadConfig()
        val changed = base.copy(
            onboardingComplete = true,
            ui = base.ui.copy(locale = "en", background = base.ui.background.copy(mode = BackgroundMode.IMAGE)),
        )
        LauncherConfigStore.saveConfig(changed)
        // Data class equality compares every field, including the nested ui and background copies.
        assertEquals(changed, LauncherConfigStore.loadConfig())
        assertNull(LauncherConfigStore.getRecoveryMessage())
    }

    @Test
    fun missingFileGivesDefaults() {
        val config = LauncherConfigStore.loadConfig()
        assertFalse(config.onboardingComplete)
        assertEquals(LauncherConfig().websiteUrl, config.websiteUrl)
    }

    @Test
    fun brokenFileGivesDefaultsAndKeepsTheBrokenCopy() {
        Files.createDirectories(LauncherPaths.configFile.parent)
        Files.writeString(LauncherPaths.configFile, "{ not json")
        val config = LauncherConfigStore.loadConfig()
        assertEquals(LauncherConfig().onboardingComplete, config.onboardingComplete)
        assertNotNull(LauncherConfigStore.getRecoveryMessage())
        assertTrue(Files.list(LauncherPaths.configFile.parent).use { s -> s.anyMatch { it.fileName.toString().startsWith("config.json.corrupt-") } })
    }

    @Test
    fun brokenFileIsRecoveredFromBackup() {
        val first = LauncherConfigStore.loadConfig().copy(lastInstanceId = "first")
        LauncherConfigStore.saveConfig(first)
        // After two saves, corrupting the main file must bring back lastInstanceId "first", the
        // value from the earlier save.
        LauncherConfigStore.saveConfig(first.copy(lastInstanceId = "second"))
        Files.writeString(LauncherPaths.configFile, "garbage")
        assertEquals("first", LauncherConfigStore.loadConfig().lastInstanceId)
        assertNotNull(LauncherConfigStore.getRecoveryMessage())
    }
}
