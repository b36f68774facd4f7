/*
 * Applies a downloaded launcher update after the old launcher has exited, then restarts the
 * launcher. apply verifies the pending record, waits for the old process, and reads the stored
 * mode string to pick one of three paths. Those paths run an Inno Setup installer silently, hand
 * the package to the OS opener, or replace the install tree from an extracted archive, which may
 * itself route to AppImage or DMG handling. After a silent install or tree replace returns
 * normally, the pending record is cleared and the relaunch command is started. The open-package
 * path clears the record and throws OpenPackageApplied instead of relaunching.
 */
package dev.dorravo.launcher.update

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.io.path.name

object LauncherUpdateApplier {

    fun apply(pending: PendingUpdate) {
        // Verification runs before any waiting, so a rejected update throws without touching the
        // install and leaves the pending record stored.
        PendingUpdateVerifier.verifyOrThrow(pending)
        waitForPid(pending.launcherPid)
        Thread.sleep(800)
        // An unknown or wrongly cased mode name makes valueOf throw, and runCatching turns that
        // into TREE_REPLACE, so for example "inno_silent" falls back to tree replacement.
        val mode =
            runCatching { UpdateApplyMode.valueOf(pending.applyMode) }
                .getOrDefault(UpdateApplyMode.TREE_REPLACE)
        when (mode) {
            UpdateApplyMode.INNO_SILENT -> applyInnoSilent(pending)
            UpdateApplyMode.OPEN_PACKAGE -> {
                applyOpenPackage(pending)
                PendingUpdateStore.clear()
                // Nothing is relaunched here, and the caller must treat OpenPackageApplied as a
                // finished hand-off rather than a failure.
                throw OpenPackageApplied()
            }
            UpdateApplyMode.TREE_REPLACE -> applyTreeReplace(pending)
        }
        // This is reached only when the chosen apply step returned normally, so any exception
        // skips both clearing and relaunch.
        PendingUpdateStore.clear()
        relaunch(pending)
    }

    private fun applyInnoSilent(pending: PendingUpdate) {
        val setupExe = Path.of(pending.downloadedPath)
        check(Files.isRegularFile(setupExe)) { "Setup not found: $setupExe" }
        val dir = Path.of(pending.installRoot)
        val cmd =
            listOf(
                setupExe.toAbsolutePath().toString(),
                "/VERYSILENT",
                "/NORESTART",
                "/SUPPRESSMSGBOXES",
                "/CLOSEAPPLICATIONS",
                "/DIR=${dir.toAbsolutePath()}",
            )
        // inheritIO sends installer output to this process's console, and waitFor blocks until
        // setup finishes; a non-zero exit leaves the pending record in place.
        val code = ProcessBuilder(cmd).inheritIO().start().waitFor()
        if (code != 0) error("Inno Setup exited with code $code")
    }

    private fun applyOpenPackage(pending: PendingUpdate) {
        val artifact = Path.of(pending.downloadedPath)
        val sys = System.getProperty("os.name").lowercase()
        val cmd =
            when {
                sys.contains("win") ->
                    listOf("cmd", "/c", "start", "", artifact.toAbsolutePath().toString())
                sys.contains("mac") ->
                    listOf("open", artifact.toAbsolutePath().toString())
                else -> listOf("xdg-open", artifact.toAbsolutePath().toString())
            }
        // The opener is started but never awaited, and its exit code is not checked.
        ProcessBuilder(cmd).start()
    }

    private fun applyTreeReplace(pending: PendingUpdate) {
        val installRoot = Path.of(pending.installRoot)
        val archive = Path.of(pending.downloadedPath)
        check(Files.isRegularFile(archive)) { "Update package not found: $archive" }

        // A blank stagingDir means the archive has not been extracted yet, so it is unzipped
        // beside the install root; remote version 2.1.0 gives ota-staging-2.1.0.
        val staging =
            if (pending.stagingDir.isNotBlank()) Path.of(pending.stagingDir)
            else installRoot.parent.resolve("ota-staging-${pending.remoteVersion}").also {
                ZipTreeExtractor.unzip(archive, it)
            }
        check(Files.exists(staging)) { "Staging missing: $staging" }

        // A single AppImage or DMG in staging takes precedence over a directory image, and those
        // paths return without the backup and rollback below.
        val appImage = ZipTreeExtractor.findAppImageFile(staging)
        if (appImage != null) {
            applyAppImage(pending, appImage)
            return
        }

        val dmg = ZipTreeExtractor.findDmgFile(staging)
        if (dmg != null) {
            applyMacDmg(pending, dmg)
            return
        }

        val newImage = ZipTreeExtractor.findAppImageRoot(staging)
        if (!LauncherInstallLocator.isCompleteImage(newImage)) {
            error(
                "Портативное обновление лаунчера распаковалось не полностью. " +
                    "Скачайте установщик с сайта и установите поверх."
            )
        }

        // For an install root of /opt/Launcher the backup is /opt/Launcher.ota-bak, and any stale
        // backup is deleted first.
        val backup = installRoot.parent.resolve("${installRoot.name}.ota-bak")
        ZipTreeExtractor.deleteRecursively(backup)
        if (Files.exists(installRoot)) {
            Files.move(installRoot, backup, StandardCopyOption.REPLACE_EXISTING)
        }
        var copied = false
        try {
            Files.createDirectories(installRoot)
            ZipTreeExtractor.copyTree(newImage, installRoot)
            writeChannelMarker(pending, installRoot)
            // copied is set only after the copy and marker step, so a failure deleting the backup
            // does not roll back over the new install.
            copied = true
            ZipTreeExtractor.deleteRecursively(backup)
        } catch (e: Exception) {
            // Roll back to the previous install unless the new image was copied completely
            if (!copied && Files.exists(backup)) {
                ZipTreeExtractor.deleteRecursively(installRoot)
                Files.move(backup, installRoot)
            }
            throw e
        } finally {
            // Staging is deleted on success and failure alike.
            ZipTreeExtractor.deleteRecursively(staging)
        }
    }

    private fun applyAppImage(pending: PendingUpdate, source: Path) {
        // The target is APPIMAGE when it is set and not blank, and otherwise the first relaunch
        // argument; first() throws if relaunchCmd is empty.
        val target = System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: Path.of(pending.relaunchCmd.first())
        val parent = target.parent ?: Path.of(pending.installRoot)
        Files.createDirectories(parent)
        val finalTarget =
            if (Files.isRegularFile(target) || target.name.endsWith(".AppImage", ignoreCase = true)) {
                target
            } else {
                parent.resolve(source.name)
            }
        // Copy next to the target first so the final swap is a single atomic move
        val temp = finalTarget.resolveSibling("${finalTarget.name}.new")
        Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING)
        ZipTreeExtractor.markExecutable(temp)
        Files.move(
            temp,
            finalTarget,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
        ZipTreeExtractor.markExecutable(finalTarget)
        val stagingDir = Path.of(pending.stagingDir).takeIf { pending.stagingDir.isNotBlank() }
        // When no staging dir was recorded, the AppImage's parent folder is deleted as the
        // extraction folder.
        ZipTreeExtractor.deleteRecursively(stagingDir ?: source.parent)
    }

    private fun applyMacDmg(pending: PendingUpdate, dmg: Path) {
        val mount = Files.createTempDirectory("hf-dmg-")
        try {
            var p =
                ProcessBuilder(
                    listOf(
                        "hdiutil", "attach", dmg.toAbsolutePath().toString(),
                        "-nobrowse", "-readonly", "-mountpoint", mount.toAbsolutePath().toString(),
                    )
                ).inheritIO()
            // The image is attached read-only, hidden from the Finder, at the temporary directory
            // so the bundle can be found by listing it.
            check(p.start().waitFor() == 0) { "hdiutil attach failed" }
            val appBundle =
                Files.list(mount).use { s ->
                    s.filter { it.name.endsWith(".app") }.findFirst()
                        .orElseThrow { IllegalStateException("No .app in DMG") }
                }
            val installRoot = Path.of(pending.installRoot)
            // An install root that is itself a .app bundle is replaced directly; otherwise the
            // bundle goes inside the root under its name from the DMG.
            val appTarget = if (installRoot.name.endsWith(".app")) installRoot else installRoot.resolve(appBundle.name)
            if (Files.exists(appTarget)) ZipTreeExtractor.deleteRecursively(appTarget)
            appTarget.parent?.let { Files.createDirectories(it) }
            ZipTreeExtractor.copyTree(appBundle, appTarget)
            // Removing the quarantine attribute is best effort: failures and the 30-second timeout
            // are ignored.
            runCatching {
                ProcessBuilder(
                    listOf("xattr", "-dr", "com.apple.quarantine", appTarget.toAbsolutePath().toString())
                ).start().waitFor(30, TimeUnit.SECONDS)
            }
        } finally {
            // Detach and cleanup run even when attach or copy failed, and detach waits at most 60
            // seconds.
            ProcessBuilder(
                listOf("hdiutil", "detach", mount.toAbsolutePath().toString(), "-quiet")
            ).start().waitFor(60, TimeUnit.SECONDS)
            ZipTreeExtractor.deleteRecursively(mount)
            val staging = pending.stagingDir.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            staging?.let { ZipTreeExtractor.deleteRecursively(it) }
        }
    }

    private fun writeChannelMarker(pending: PendingUpdate, installRoot: Path) {
        runCatching {
            // Marker write failures are swallowed, so they never fail the update or trigger
            // rollback.
            LauncherInstallLocator.writeInstallChannelMarker(pending.assetId, installRoot)
        }
    }

    private fun relaunch(pending: PendingUpdate) {
        // An empty command skips relaunch, but the update still counts as applied.
        if (pending.relaunchCmd.isEmpty()) return
        val pb = ProcessBuilder(pending.relaunchCmd)
        val installRoot = Path.of(pending.installRoot)
        if (Files.isDirectory(installRoot)) {
            pb.directory(installRoot.toFile())
        }
        // Output is discarded so the relaunched launcher never blocks on pipes this process would
        // otherwise have to read.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        pb.redirectError(ProcessBuilder.Redirect.DISCARD)
        pb.start()
    }

    // Waits up to two minutes for the old launcher process to exit
    private fun waitForPid(pid: Long) {
        if (pid <= 0) return
        // A PID with no running process returns at once.
        val handle = ProcessHandle.of(pid).orElse(null) ?: return
        var waited = 0L
        // Polls every 250 ms and gives up after 480 polls (120000 ms), returning without error
        // even if the process is still alive.
        while (handle.isAlive && waited < 120_000) {
            Thread.sleep(250)
            waited += 250
        }
    }
}
