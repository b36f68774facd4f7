/*
 * Applies a downloaded launcher update after the old launcher process has exited. `apply` first
 * verifies the pending record, then waits for that PID and picks one of three ways to apply it:
 * run a silent installer, open the package with the OS handler, or replace the install tree. A
 * tree replace takes one of three paths, depending on what the staging folder holds: an AppImage,
 * a DMG, or a full image that goes through `OtaSwap`. `PendingUpdateStore` is cleared only after a
 * mode succeeds, so an exception thrown earlier leaves the update stored.
 */
package dev.dorravo.launcher.update

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

internal object LauncherUpdateApplier {

    fun apply(pending: PendingUpdate) {
        PendingUpdateVerifier.verifyOrThrow(pending)
        // `waitForPid` returns false if the process is still alive after two minutes. `check` then
        // throws, so nothing is applied and the pending update stays stored.
        check(waitForPid(pending.launcherPid)) { "Лаунчер не закрылся за 2 минуты — обновление отложено" }
        Thread.sleep(800)

        // `valueOf` throws on an unknown or misspelled mode string. `runCatching` turns that into
        // `TREE_REPLACE`.
        when (runCatching { UpdateApplyMode.valueOf(pending.applyMode) }.getOrElse { UpdateApplyMode.TREE_REPLACE }) {
            UpdateApplyMode.INNO_SILENT -> applyInnoSilent(pending)
            UpdateApplyMode.OPEN_PACKAGE -> {
                applyOpenPackage(pending)
                PendingUpdateStore.clear()
                // The store is cleared before the exception is thrown, so the caller gets
                // `OpenPackageApplied` and no relaunch happens here.
                throw OpenPackageApplied()
            }
            UpdateApplyMode.TREE_REPLACE -> {
                // This returns true only for a full tree swap. False means an AppImage or .app was
                // replaced in place, and control falls through to the plain relaunch below.
                if (applyTreeReplace(pending)) {
                    PendingUpdateStore.clear()
                    // Запускаем новую версию и ждём подтверждения; при неудаче перезапускаем снова.
                    val installRoot = Path.of(pending.installRoot)
                    // The first relaunch's process (null if there is no command) is passed in,
                    // together with a lambda that starts another one.
                    OtaSwap.awaitConfirmation(
                        relaunch(pending),
                        installRoot,
                        { relaunch(pending) },
                    )
                    return
                }
                // AppImage или .app уже на месте — просто перезапускаем
            }
        }
        PendingUpdateStore.clear()
        relaunch(pending)
    }

    private fun applyInnoSilent(pending: PendingUpdate) {
        val setup = Path.of(pending.downloadedPath)
        check(Files.isRegularFile(setup)) { "Setup not found: $setup" }
        val installRoot = Path.of(pending.installRoot)
        val process = ProcessBuilder(
            setup.toAbsolutePath().toString(),
            "/VERYSILENT",
            "/NORESTART",
            "/SUPPRESSMSGBOXES",
            "/CLOSEAPPLICATIONS",
            "/DIR=${installRoot.toAbsolutePath()}",
        )
            .inheritIO()
            .start()
        // `exitValue` is read only after `waitFor` reports completion, so it cannot throw for a
        // still-running process.
        check(process.waitFor(10, java.util.concurrent.TimeUnit.MINUTES)) { "Inno Setup did not finish in 10 minutes" }
        check(process.exitValue() == 0) { "Inno Setup exited with code ${process.exitValue()}" }
    }

    private fun applyOpenPackage(pending: PendingUpdate) {
        val file = Path.of(pending.downloadedPath)
        val os = System.getProperty("os.name").lowercase()
        val cmd = when {
            // The empty string is the window-title argument of `start`, so the file path is not
            // taken as the title.
            os.contains("win") -> listOf("cmd", "/c", "start", "", file.toAbsolutePath().toString())
            os.contains("mac") -> listOf("open", file.toAbsolutePath().toString())
            else -> listOf("xdg-open", file.toAbsolutePath().toString())
        }
        // The handler process is started but not waited on.
        ProcessBuilder(cmd).start()
    }

    private fun applyTreeReplace(pending: PendingUpdate): Boolean {
        val installRoot = Path.of(pending.installRoot)
        val downloaded = Path.of(pending.downloadedPath)
        check(Files.isRegularFile(downloaded)) { "Update package not found: $downloaded" }

        // If `stagingDir` is blank, the package is unzipped now next to the install root. For
        // example, remoteVersion 2.1.0 unzips into ota-staging-2.1.0.
        val stagingDir = if (pending.stagingDir.isNotBlank()) {
            Path.of(pending.stagingDir)
        } else {
            installRoot.parent.resolve("ota-staging-${pending.remoteVersion}").also { ZipTreeExtractor.unzip(downloaded, it) }
        }
        check(Files.exists(stagingDir)) { "Staging missing: $stagingDir" }

        // Checks run in order: an AppImage wins over a DMG, and a full image tree is used only if
        // neither is found.
        val appImage = ZipTreeExtractor.findAppImageFile(stagingDir)
        if (appImage != null) {
            applyAppImage(pending, appImage)
            return false
        }

        val dmg = ZipTreeExtractor.findDmgFile(stagingDir)
        if (dmg != null) {
            applyMacDmg(pending, dmg)
            return false
        }

        val newImageRoot = ZipTreeExtractor.findAppImageRoot(stagingDir)
        check(LauncherInstallLocator.isCompleteImage(newImageRoot)) {
            "Портативное обновление лаунчера распаковалось не полностью. Скачайте установщик с сайта и установите поверх."
        }

        // The channel marker goes into the new root before the swap. Staging is deleted whether
        // the stage or swap succeeds or throws.
        try {
            OtaSwap.stage(newImageRoot, installRoot)
            writeChannelMarker(pending, OtaSwap.newRoot(installRoot))
            OtaSwap.swap(installRoot, pending.remoteVersion)
        } finally {
            ZipTreeExtractor.deleteRecursively(stagingDir)
        }
        return true
    }

    private fun applyAppImage(pending: PendingUpdate, appImage: Path) {
        // `APPIMAGE` is set by the AppImage runtime to the running file. Without it, the first
        // element of `relaunchCmd` is used.
        val runningAppImage = System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: Path.of(pending.relaunchCmd.first())
        val installDir = runningAppImage.parent ?: Path.of(pending.installRoot)
        Files.createDirectories(installDir)
        // The running file is overwritten when it exists or has an .AppImage name. Otherwise the
        // new file goes into `installDir` under its packaged name.
        val target = if (runningAppImage.isRegularFile() ||
            runningAppImage.name.endsWith(".AppImage", ignoreCase = true)
        ) {
            runningAppImage
        } else {
            installDir.resolve(appImage.name)
        }
        // The copy is written to a sibling .new file and then moved atomically, so `target` never
        // appears half-written. The shared directory is what makes the atomic move possible.
        val tmp = target.resolveSibling(target.name + ".new")
        Files.copy(appImage, tmp, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        ZipTreeExtractor.markExecutable(tmp)
        Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        ZipTreeExtractor.markExecutable(target)
        ZipTreeExtractor.deleteRecursively(pending.stagingDir.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: appImage.parent)
    }

    private fun applyMacDmg(pending: PendingUpdate, dmg: Path) {
        // The DMG is mounted read-only on a fresh temp directory, with `-nobrowse` keeping it out
        // of Finder.
        val mountDir = Files.createTempDirectory("hf-dmg-")
        try {
            val attach = ProcessBuilder(
                "hdiutil", "attach", dmg.toAbsolutePath().toString(), "-nobrowse", "-readonly", "-mountpoint", mountDir.toAbsolutePath().toString(),
            ).inheritIO().start()
            check(attach.waitFor() == 0) { "hdiutil attach failed" }
            val mountedApp = Files.list(mountDir).use { paths ->
                paths.filter { it.name.endsWith(".app") }.findFirst().orElse(null)
            } ?: error("No .app in DMG")
            // An install root ending in .app is itself replaced. Otherwise the mounted app is
            // placed inside it, e.g. installRoot plus the app's name.
            val targetApp = Path.of(pending.installRoot).let { if (it.name.endsWith(".app")) it else it.resolve(mountedApp.name) }
            if (Files.exists(targetApp)) ZipTreeExtractor.deleteRecursively(targetApp)
            targetApp.parent?.let { Files.createDirectories(it) }
            ZipTreeExtractor.copyTree(mountedApp, targetApp)
            // Failure to strip the quarantine attribute is ignored.
            runCatching {
                ProcessBuilder("xattr", "-dr", "com.apple.quarantine", targetApp.toAbsolutePath().toString()).start().waitFor(30, java.util.concurrent.TimeUnit.SECONDS)
            }
        } finally {
            // The DMG is detached, and the mount and staging folders removed, even when the copy
            // fails.
            ProcessBuilder("hdiutil", "detach", mountDir.toAbsolutePath().toString(), "-quiet").start().waitFor(60, java.util.concurrent.TimeUnit.SECONDS)
            ZipTreeExtractor.deleteRecursively(mountDir)
            if (pending.stagingDir.isNotBlank()) ZipTreeExtractor.deleteRecursively(Path.of(pending.stagingDir))
        }
    }

    private fun writeChannelMarker(pending: PendingUpdate, installRoot: Path) {
        // Any failure while writing the marker is swallowed.
        runCatching { LauncherInstallLocator.writeInstallChannelMarker(pending.assetId, installRoot) }
    }

    /** Запускает лаунчер командой из обновления и возвращает его процесс (null, если команда пуста). */
    private fun relaunch(pending: PendingUpdate): Process? {
        // Returning null means no process was started. `awaitConfirmation` receives that null.
        if (pending.relaunchCmd.isEmpty()) return null
        return ProcessBuilder(pending.relaunchCmd)
            .apply {
                val wd = Path.of(pending.installRoot)
                // The working directory is set only when the install root is a directory.
                // Otherwise the current one is inherited.
                if (Files.isDirectory(wd)) directory(wd.toFile())
                // Output is discarded so the child never blocks on an unread pipe.
                redirectOutput(ProcessBuilder.Redirect.DISCARD)
                redirectError(ProcessBuilder.Redirect.DISCARD)
            }
            .start()
    }

    private fun waitForPid(pid: Long): Boolean {
        // A non-positive PID, or one with no live process, counts as already exited.
        if (pid <= 0) return true
        val handle = ProcessHandle.of(pid).orElse(null) ?: return true
        var waited = 0L
        // The loop polls every 250 ms up to 120,000 ms, which is 480 polls, or two minutes.
        while (handle.isAlive && waited < 120_000) {
            Thread.sleep(250)
            waited += 250
        }
        return !handle.isAlive
    }
}
