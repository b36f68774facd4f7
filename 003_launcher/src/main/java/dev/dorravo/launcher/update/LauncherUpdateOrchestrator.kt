/*
 * Downloads a launcher update, checks it against its SHA-256, decides how it will be applied and
 * saves the result as a PendingUpdate through PendingUpdateStore. A later spawnFinalize reads that
 * record back, verifies it and starts a detached process that applies it. A TREE_REPLACE zip is
 * unpacked into a staging folder; if that tree is unusable, Windows switches to the fallback
 * installer and other systems fail. Finalizing either runs UpdaterMainKt on a bundled Java
 * runtime, or writes a cmd or bash script that waits for the launcher's pid to exit before
 * installing. prepare must run before spawnFinalize is called without an argument, since the
 * default argument reads the stored record.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import java.nio.file.Files
import java.nio.file.Path

object LauncherUpdateOrchestrator {
    /**
     * Fails before any download when the install folder cannot be found or the asset has no
     * SHA-256. Returns the same record it has just written to PendingUpdateStore.
     */
    suspend fun prepare(
        info: LauncherUpdateInfo,
        downloader: FileDownloader,
        onStatus: (String) -> Unit = {},
    ): PendingUpdate {
        val installRoot = LauncherInstallLocator.installRoot()
            ?: throw IllegalStateException("Не удалось определить папку установки лаунчера")

        // The asset's own filename wins when non-blank; otherwise INNO_SILENT gets
        // launcher-setup.exe and every other mode gets launcher-update.zip. For example, a blank
        // filename with TREE_REPLACE yields launcher-update.zip, which then passes the unzip check
        // below.
        val fileName = when {
            info.asset.filename.isNotBlank() -> info.asset.filename
            info.applyMode == UpdateApplyMode.INNO_SILENT -> "launcher-setup.exe"
            else -> "launcher-update.zip"
        }
        val downloadPath = LauncherPaths.downloadsDir.resolve(fileName)
        Files.createDirectories(LauncherPaths.downloadsDir)

        // An update without a hash is refused, so the downloader is always given a non-blank
        // expected SHA-256 for the primary asset.
        if (info.asset.sha256.isBlank()) {
            throw IllegalStateException(
                "Обновление ${info.remoteVersion} не содержит SHA-256 — установка отменена",
            )
        }
        onStatus("Скачивание лаунчера ${info.remoteVersion}")
        downloader.downloadFile(
            DownloadTask(
                id = "launcher-update",
                url = info.asset.url,
                destination = downloadPath,
                expectedSha256 = info.asset.sha256,
                resume = true,
            ),
        )

        // TREE_REPLACE: unzip → staging → updater. If the unpacked tree is unusable: Windows → full setup.exe; else fail.
        var applyMode = info.applyMode
        // These start as the primary asset's values and change only when the fallback installer is
        // taken. stagingDirPath stays empty unless a usable tree was unpacked, and
        // spawnJvmFinalize reads empty as no staging.
        var applyAsset = info.asset
        var effectiveDownloadPath: Path = downloadPath
        var stagingDirPath = ""

        // Only a zip is unpacked; TREE_REPLACE with any other file name keeps stagingDirPath
        // empty.
        if (applyMode == UpdateApplyMode.TREE_REPLACE && fileName.endsWith(".zip", ignoreCase = true)) {
            onStatus("Подготовка обновления ${info.remoteVersion}")
            // The staging folder name includes the remote version, so each version unpacks into
            // its own folder.
            val staging = LauncherPaths.cacheDir.resolve("ota-staging-${info.remoteVersion}")
            ZipTreeExtractor.unzip(downloadPath, staging)
            if (portableTreeUsable(staging)) {
                stagingDirPath = staging.toAbsolutePath().toString()
            } else {
                // The unusable tree is deleted and its path is never recorded, so nothing later
                // reads the partial tree.
                ZipTreeExtractor.deleteRecursively(staging)
                val fallback = info.fallbackAsset
                // The fallback is used only on Windows, and only when the Windows installer
                // channel maps that asset to INNO_SILENT; in every other case this throws.
                if (fallback != null && isWindowsInstaller(fallback)) {
                    onStatus("Портативный архив повреждён — скачиваем установщик")
                    applyAsset = fallback
                    applyMode = UpdateApplyMode.INNO_SILENT
                    // A blank fallback filename gets the same default name as a blank primary
                    // filename in INNO_SILENT mode.
                    val setupName = fallback.filename.ifBlank { "launcher-setup.exe" }
                    effectiveDownloadPath = LauncherPaths.downloadsDir.resolve(setupName)
                    downloader.downloadFile(
                        DownloadTask(
                            id = "launcher-update-setup",
                            url = fallback.url,
                            destination = effectiveDownloadPath,
                            expectedSha256 = fallback.sha256,
                            resume = true,
                        ),
                    )
                } else {
                    throw IllegalStateException(
                        "Портативное обновление лаунчера распаковалось не полностью. " +
                            "Скачайте установщик с сайта и установите поверх.",
                    )
                }
            }
        }

        // The record holds the asset, path and mode in effect after a possible fallback, and this
        // launcher's pid, which the scripts wait on before installing.
        val pending = PendingUpdate(
            remoteVersion = info.remoteVersion,
            channel = info.channel.name,
            assetId = applyAsset.id,
            assetFilename = applyAsset.filename,
            downloadedPath = effectiveDownloadPath.toAbsolutePath().toString(),
            sha256 = applyAsset.sha256,
            applyMode = applyMode.name,
            stagingDir = stagingDirPath,
            installRoot = installRoot.toAbsolutePath().toString(),
            relaunchCmd = LauncherInstallLocator.relaunchCommand(installRoot),
            launcherPid = ProcessHandle.current().pid(),
        )
        // Saved before returning so that spawnFinalize's default argument and pendingReady can
        // find it.
        PendingUpdateStore.write(pending)
        return pending
    }

    /**
     * The record is verified before any process starts. TREE_REPLACE always takes the JVM path.
     * INNO_SILENT takes it only while an install root can still be found, and otherwise uses a
     * script; OPEN_PACKAGE always uses a script.
     */
    fun spawnFinalize(pending: PendingUpdate = PendingUpdateStore.read() ?: error("Нет pending update")) {
        PendingUpdateVerifier.verifyOrThrow(pending)
        when (UpdateApplyMode.valueOf(pending.applyMode)) {
            UpdateApplyMode.TREE_REPLACE -> spawnJvmFinalize(pending)
            UpdateApplyMode.INNO_SILENT -> {
                if (LauncherInstallLocator.installRoot() != null) spawnJvmFinalize(pending)
                else spawnScriptFinalize(pending)
            }
            UpdateApplyMode.OPEN_PACKAGE -> spawnScriptFinalize(pending)
        }
    }

    /**
     * If the staging folder holds an AppImage or dmg file, this hands over to spawnScriptFinalize.
     * Otherwise it launches UpdaterMainKt with the marker path on a bundled runtime.
     */
    private fun spawnJvmFinalize(pending: PendingUpdate) {
        val staging = pending.stagingDir.takeIf { it.isNotBlank() }?.let(Path::of)
        val appImageFile = staging?.let { ZipTreeExtractor.findAppImageFile(it) }
        val dmgFile = staging?.let { ZipTreeExtractor.findDmgFile(it) }

        if (appImageFile == null && dmgFile == null) {
            if (staging != null && !portableTreeUsable(staging)) {
                throw IllegalStateException(
                    "Портативное обновление лаунчера распаковалось не полностью. " +
                        "Скачайте установщик с сайта и установите поверх.",
                )
            }
            // A staging image with its own Java runtime comes first, then the install root; this
            // throws only when neither is available.
            val javaHome = updaterJavaHome(staging, LauncherInstallLocator.installRoot())
                ?: throw IllegalStateException("Нет runtime для HfUpdater")
            // When the chosen home is the install root, its runtime and app folders are copied
            // into the cache and the updater runs from that copy instead.
            val runner = if (javaHome == LauncherInstallLocator.installRoot()) {
                copyRunner(javaHome)
            } else {
                javaHome
            }
            val java = LauncherInstallLocator.bundledJava(runner)
            // The jar paths are joined with the platform separator, ":" on Unix and ";" on
            // Windows. An empty jar list stops the launch with an error.
            val cp = LauncherInstallLocator.appClasspathJars(runner)
                .takeIf { it.isNotEmpty() }
                ?.joinToString(System.getProperty("path.separator")) { it.toAbsolutePath().toString() }
                ?: error("No app jars for updater classpath")
            val marker = PendingUpdateStore.path().toAbsolutePath().toString()
            startDetached(
                listOf(
                    java.toAbsolutePath().toString(),
                    "-cp",
                    cp,
                    "dev.dorravo.launcher.update.UpdaterMainKt",
                    "--marker",
                    marker,
                ),
                runner,
            )
            return
        }

        spawnScriptFinalize(pending)
    }

    /**
     * Removes any earlier ota-runner copy first, so no files from a previous run remain. It copies
     * runtime and app only when they exist and fails if the copy has no bundled Java.
     */
    private fun copyRunner(installRoot: Path): Path {
        val runner = LauncherPaths.cacheDir.resolve("ota-runner")
        ZipTreeExtractor.deleteRecursively(runner)
        Files.createDirectories(runner)
        listOf("runtime", "app").forEach { dir ->
            val source = installRoot.resolve(dir)
            if (Files.isDirectory(source)) {
                ZipTreeExtractor.copyTree(source, runner.resolve(dir))
            }
        }
        if (LauncherInstallLocator.bundledJavaOrNull(runner) == null) {
            throw IllegalStateException("Не удалось подготовить программу обновления")
        }
        return runner
    }

    private fun spawnScriptFinalize(pending: PendingUpdate) {
        val os = System.getProperty("os.name").lowercase()
        val scriptDir = LauncherPaths.cacheDir.resolve("ota-scripts")
        Files.createDirectories(scriptDir)
        val marker = PendingUpdateStore.path().toAbsolutePath().toString()

        if (os.contains("win")) {
            val script = scriptDir.resolve("apply-update.cmd")
            // Percent signs are doubled so that cmd does not expand parts of the paths as
            // variables. Each relaunch argument is quoted separately.
            val downloaded = pending.downloadedPath.cmdEscape()
            val installRoot = pending.installRoot.cmdEscape()
            val relaunch = pending.relaunchCmd.joinToString(" ") { "\"${it.cmdEscape()}\"" }
            val pid = pending.launcherPid
            val content = buildString {
                appendLine("@echo off")
                appendLine("setlocal")
                // The loop checks once a second whether the pid is still listed. find sets
                // errorlevel 1 when the pid is gone; after 120 checks, about two minutes, the
                // script exits with 1 and installs nothing.
                appendLine("set /a tries=0")
                appendLine(":wait")
                appendLine("tasklist /FI \"PID eq $pid\" 2>NUL | find \"$pid\" >NUL")
                appendLine("if errorlevel 1 goto exited")
                appendLine("set /a tries+=1")
                appendLine("if %tries% GEQ 120 exit /b 1")
                appendLine("timeout /t 1 /nobreak >NUL")
                appendLine("goto wait")
                appendLine(":exited")
                appendLine("timeout /t 1 /nobreak >NUL")
                when (UpdateApplyMode.valueOf(pending.applyMode)) {
                    UpdateApplyMode.INNO_SILENT -> {
                        // On installer failure the script exits before deleting the marker, so the
                        // pending record remains. The marker is deleted and the launcher
                        // relaunched only after success.
                        appendLine(
                            "\"$downloaded\" /VERYSILENT /NORESTART /SUPPRESSMSGBOXES /CLOSEAPPLICATIONS /DIR=\"$installRoot\"",
                        )
                        appendLine("if errorlevel 1 exit /b 1")
                        appendLine("del /f /q \"$marker\" 2>NUL")
                        appendLine("start \"\" $relaunch")
                    }
                    UpdateApplyMode.OPEN_PACKAGE -> {
                        // The package is only opened, and the marker is deleted without waiting
                        // for the package to finish.
                        appendLine("start \"\" \"$downloaded\"")
                        appendLine("del /f /q \"$marker\" 2>NUL")
                    }
                    UpdateApplyMode.TREE_REPLACE -> {
                        // The updater runs from the install root's own runtime and app jars and is
                        // given the marker; the script itself leaves the marker alone.
                        appendLine(
                            "\"${pending.installRoot}\\runtime\\bin\\java.exe\" -cp \"${pending.installRoot}\\app\\*\" " +
                                "dev.dorravo.launcher.update.UpdaterMainKt --marker \"$marker\"",
                        )
                    }
                }
            }
            Files.writeString(script, content)
            // The empty argument fills start's window-title slot, so the script path is not taken
            // as the title; /MIN runs it in a minimized window.
            val cmd = listOf("cmd", "/c", "start", "", "/MIN", script.toAbsolutePath().toString())
            startDetached(cmd, scriptDir)
            return
        }

        val script = scriptDir.resolve("apply-update.sh")
        val pid = pending.launcherPid
        val content = buildString {
            appendLine("#!/usr/bin/env bash")
            appendLine("set -euo pipefail")
            // Polls every half second with no upper limit, unlike the Windows script.
            appendLine("while kill -0 $pid 2>/dev/null; do sleep 0.5; done")
            appendLine("sleep 1")
            when (UpdateApplyMode.valueOf(pending.applyMode)) {
                // An installer mode has no Unix branch, so the script stops with exit code 1.
                UpdateApplyMode.INNO_SILENT -> appendLine("echo unexpected INNO on unix; exit 1")
                UpdateApplyMode.OPEN_PACKAGE -> {
                    // xdg-open is tried, then open; the trailing true keeps set -e from aborting
                    // when both fail, so the marker is still removed.
                    appendLine("xdg-open \"${pending.downloadedPath}\" || open \"${pending.downloadedPath}\" || true")
                    appendLine("rm -f \"$marker\"")
                }
                UpdateApplyMode.TREE_REPLACE -> {
                    appendLine(
                        "\"${pending.installRoot}/runtime/bin/java\" -cp \"${pending.installRoot}/app/*\" " +
                            "dev.dorravo.launcher.update.UpdaterMainKt --marker \"$marker\"",
                    )
                }
            }
        }
        Files.writeString(script, content)
        script.toFile().setExecutable(true)
        startDetached(listOf("bash", script.toAbsolutePath().toString()), scriptDir)
    }

    /**
     * Starts the process and returns without waiting for it or keeping a handle.
     */
    private fun startDetached(cmd: List<String>, workDir: Path) {
        val builder = ProcessBuilder(cmd)
        // When workDir is missing, the child inherits this process's working directory.
        if (Files.exists(workDir)) builder.directory(workDir.toFile())
        // Не пишем в TTY лаунчера и не держим родительский pipe.
        val logFile = runCatching {
            Files.createDirectories(LauncherPaths.logsDir)
            LauncherPaths.logsDir.resolve(UPDATER_LOG).toFile()
        }.getOrNull()
        if (logFile != null) {
            builder.redirectErrorStream(true)
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
        } else {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
            builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        }
        builder.start()
    }

    /**
     * Returns false when no record is stored; otherwise the store decides whether the record is
     * ready.
     */
    fun pendingReady(): Boolean {
        val pending = PendingUpdateStore.read() ?: return false
        return PendingUpdateStore.isReadyForApply(pending)
    }

    /**
     * A missing folder is unusable. A found AppImage or dmg file counts as usable without checking
     * anything else; otherwise the unpacked app-image root must be complete.
     */
    fun portableTreeUsable(staging: Path): Boolean {
        if (!Files.isDirectory(staging)) return false
        if (ZipTreeExtractor.findAppImageFile(staging) != null) return true
        if (ZipTreeExtractor.findDmgFile(staging) != null) return true
        return LauncherInstallLocator.isCompleteImage(ZipTreeExtractor.findAppImageRoot(staging))
    }

    /**
     * Returns the staging app-image root only when it has a bundled Java runtime, and otherwise
     * returns installRoot, which may itself be null.
     */
    fun updaterJavaHome(staging: Path?, installRoot: Path?): Path? {
        val imageRoot = staging
            ?.takeIf { Files.isDirectory(it) }
            ?.let { ZipTreeExtractor.findAppImageRoot(it) }
            ?.takeIf { LauncherInstallLocator.bundledJavaOrNull(it) != null }
        return imageRoot ?: installRoot
    }

    /**
     * Returns false on any system other than Windows, whatever the asset.
     */
    private fun isWindowsInstaller(asset: LauncherReleaseAsset): Boolean {
        if (!System.getProperty("os.name").lowercase().contains("win")) return false
        return LauncherUpdateService.applyModeFor(asset, InstallChannel.WINDOWS_INSTALLER) == UpdateApplyMode.INNO_SILENT
    }

    /**
     * Only doubles percent signs; for example 100%\x becomes 100%%\x.
     */
    private fun String.cmdEscape(): String = replace("%", "%%")

    const val INCOMPLETE_PORTABLE_IMAGE = "Портативное обновление лаунчера распаковалось не полностью. " +
        "Скачайте установщик с сайта и установите поверх."
    /**
     * File name inside the logs folder that startDetached appends child output to.
     */
    const val UPDATER_LOG = "updater.log"
}
