/*
 * Runs a whole self-update of an installed AppImage. LauncherUpdateService finds the newer
 * release, LauncherUpdateOrchestrator downloads it and records a pending update, and
 * LauncherUpdateApplier checks the hash and replaces the file. The install location is given
 * through the jpackage.app-path system property, which forgetInstall clears after each test. The
 * applier runs on copies of the prepared update, and the test then polls for a log written by the
 * relaunched version.
 */
package account

import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.update.LauncherUpdateApplier
import dev.dorravo.launcher.update.LauncherUpdateOrchestrator
import dev.dorravo.launcher.update.LauncherUpdateService
import dev.dorravo.launcher.update.PendingUpdateStore
import dev.dorravo.launcher.update.UpdateApplyMode
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class LauncherUpdateTest {
    @AfterEach
    fun forgetInstall() {
        System.clearProperty("jpackage.app-path")
    }

    /** An install image as jpackage lays it out (bin/, app/, runtime/), run as the AppImage beside it, version 3.7.0. */
    private fun installedAppImage(dir: Path): Path {
        // The image root is named Horizon and holds the launcher script, a bundled java and a jar
        // named for version 3.7.0. The AppImage file is written next to the root, not inside it.
        val root = dir.resolve("Horizon")
        Files.createDirectories(root.resolve("bin"))
        Files.createDirectories(root.resolve("runtime/bin"))
        Files.createDirectories(root.resolve("app"))
        Files.writeString(root.resolve("bin/DorraVoLauncher"), "#!/bin/sh\n")
        Files.writeString(root.resolve("runtime/bin/java"), "#!/bin/sh\n")
        Files.write(root.resolve("app/dorravo-launcher-3.7.0.jar"), byteArrayOf(0x50, 0x4B, 5, 6))
        System.setProperty("jpackage.app-path", root.resolve("bin/DorraVoLauncher").toString())
        return Files.writeString(dir.resolve("DorraVoLauncher.AppImage"), "#!/bin/sh\n# 3.7.0\n")
    }

    @Test
    fun `a newer release is found, downloaded, verified and replaces the AppImage, a bad hash is refused`() = runBlocking {
        val dir = TestSite.freshDataDir()
        val appImage = installedAppImage(dir)

        // assertNotNull also fails the test when checkForUpdate returns null. For this install the
        // site must offer 3.8.0, applied by replacing the tree.
        val info = assertNotNull(LauncherUpdateService(TestSite.url).checkForUpdate())
        assertEquals("3.8.0", info.remoteVersion)
        assertEquals(UpdateApplyMode.TREE_REPLACE, info.applyMode)

        val prepared = LauncherUpdateOrchestrator.prepare(info, FileDownloader())
        // prepare must leave a pending update on disk that read returns and isReadyForApply
        // accepts.
        assertTrue(PendingUpdateStore.isReadyForApply(PendingUpdateStore.read()))
        // the updater runs after the launcher has exited and starts the new version itself
        val pending = prepared.copy(launcherPid = 0, relaunchCmd = listOf(appImage.toString()))

        // Only the recorded SHA-256 differs from the good copy. The applier must throw before
        // touching the AppImage, which still contains 3.7.0 afterwards.
        val tampered = pending.copy(sha256 = "0".repeat(64))
        val refused = assertFailsWith<IllegalStateException> { LauncherUpdateApplier.apply(tampered) }
        assertTrue(refused.message!!.contains("SHA-256"))
        assertTrue(Files.readString(appImage).contains("3.7.0"))

        LauncherUpdateApplier.apply(pending)

        assertTrue(Files.readString(appImage).contains("DorraVoLauncher 3.8.0"))
        // A successful apply removes the pending record, so read returns null.
        assertEquals(null, PendingUpdateStore.read())
        // the new version was started: its stand-in notes that beside itself
        val log = appImage.resolveSibling("DorraVoLauncher.AppImage.log")
        // The relaunched process writes its log on its own time, so the loop waits up to 10
        // seconds in 100 ms steps. If the log never appears, readString throws and the test fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (!Files.exists(log) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(Files.readString(log).contains("DorraVoLauncher 3.8.0 started"))
    }
}
