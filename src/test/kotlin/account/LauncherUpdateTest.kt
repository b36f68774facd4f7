package account

import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.recovery.JournalStore
import dev.dorravo.launcher.update.LauncherUpdateApplier
import dev.dorravo.launcher.update.LauncherUpdateOrchestrator
import dev.dorravo.launcher.update.LauncherUpdateService
import dev.dorravo.launcher.update.OtaSwap
import dev.dorravo.launcher.update.PendingUpdateStore
import dev.dorravo.launcher.update.UpdateApplyMode
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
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

    /** A portable install (bin/, app/, runtime/) as jpackage lays it out, version 3.7.0. */
    private fun installedLauncher(dir: Path): Path {
        val root = dir.resolve("Horizon")
        Files.createDirectories(root.resolve("bin"))
        Files.createDirectories(root.resolve("runtime/bin"))
        Files.createDirectories(root.resolve("app"))
        Files.writeString(root.resolve("bin/DorraVoLauncher"), "#!/bin/sh\n")
        Files.writeString(root.resolve("runtime/bin/java"), "#!/bin/sh\n")
        Files.writeString(root.resolve("app/version.txt"), "3.7.0\n")
        Files.write(root.resolve("app/dorravo-launcher-3.7.0.jar"), byteArrayOf(0x50, 0x4B, 5, 6))
        System.setProperty("jpackage.app-path", root.resolve("bin/DorraVoLauncher").toString())
        return root
    }

    @Test
    fun `a newer release is found, downloaded, verified and swapped in, a bad hash is refused`() = runBlocking {
        val dir = TestSite.freshDataDir()
        val root = installedLauncher(dir)

        val info = assertNotNull(LauncherUpdateService(TestSite.url).checkForUpdate())
        assertEquals("3.8.0", info.remoteVersion)
        assertEquals(UpdateApplyMode.TREE_REPLACE, info.applyMode)

        val prepared = LauncherUpdateOrchestrator.prepare(info, FileDownloader())
        assertTrue(PendingUpdateStore.isReadyForApply(PendingUpdateStore.read()))
        // the updater runs after the launcher has exited and starts the new version itself
        val pending = prepared.copy(launcherPid = 0, relaunchCmd = emptyList())

        val tampered = pending.copy(sha256 = "0".repeat(64))
        val refused = assertFailsWith<IllegalStateException> { LauncherUpdateApplier.apply(tampered) }
        assertTrue(refused.message!!.contains("SHA-256"))
        assertEquals("3.7.0\n", Files.readString(root.resolve("app/version.txt")))

        // the new version confirms its start, as it does on launch
        val confirmer = thread {
            while (JournalStore.load(OtaSwap.KEY)?.phase != OtaSwap.PHASE_VERIFY) Thread.sleep(100)
            OtaSwap.confirmRunning()
        }
        LauncherUpdateApplier.apply(pending)
        confirmer.join()

        assertEquals("3.8.0\n", Files.readString(root.resolve("app/version.txt")))
        assertTrue(Files.exists(root.resolve("app/dorravo-launcher-3.8.0.jar")))
        assertEquals(null, PendingUpdateStore.read())
    }
}
