/*
 * Prepares and hands off a launcher self-update. `prepare` downloads the release artifact with
 * SHA-256 checking and, for TREE_REPLACE zips, unpacks and checks the portable tree. If that tree
 * is unusable it falls back to a Windows installer asset, then writes a PendingUpdate record.
 * `spawnFinalize` later reads and verifies that record and starts a detached process: either the
 * JVM updater main class or a generated cmd/bash script that first waits for the launcher PID to
 * exit. The PendingUpdateStore marker path is the shared state that scripts delete after installer
 * or open-package modes and pass to the updater otherwise, and child output is appended to
 * updater.log.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.Launcher
import dev.dorravo.launcher.download.AssetDownloader
import dev.dorravo.launcher.download.DownloadRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

/** Download OTA artifact, persist [PendingUpdate], spawn updater helper. */
object LauncherUpdateOrchestrator {
  /**
   * File name under the logs directory that startDetached appends child stdout and stderr to.
   */
  const val UPDATER_LOG = "updater.log"

  /**
   * Raised both by prepare and spawnJvmFinalize when the staged tree is incomplete and nothing
   * else can be applied.
   */
  const val INCOMPLETE_PORTABLE_IMAGE =
    "Портативное обновление лаунчера распаковалось не полностью. Скачайте установщик с сайта и установите поверх."

  /**
   * Must run before spawnFinalize; returns the same record it writes to the store. Throws via
   * error when the install root is unknown, the hash is missing, or the tree is unusable without a
   * fallback; download failures propagate from the downloader.
   */
  suspend fun prepare(
    info: LauncherUpdateInfo,
    downloader: AssetDownloader,
    onStatus: (String) -> Unit = {},
  ): PendingUpdate {
    val installRoot =
      LauncherInstallLocator.installRoot()
        ?: error("Не удалось определить папку установки лаунчера")
    // A blank asset filename falls back by mode, INNO_SILENT to launcher-setup.exe and every other
    // mode to launcher-update.zip, and that name decides whether the zip branch below runs.
    val filename =
      info.asset.filename.ifBlank {
        if (info.applyMode == UpdateApplyMode.INNO_SILENT) "launcher-setup.exe" else "launcher-update.zip"
      }
    val target = Launcher.Directories.updates().resolve(filename)
    Files.createDirectories(Launcher.Directories.updates())

    // Checked only after the target path is resolved but before any download, so a release without
    // a hash is never fetched.
    if (info.asset.sha256.isBlank()) {
      error("Обновление ${info.remoteVersion} не содержит SHA-256 — установка отменена")
    }

    onStatus("Скачивание лаунчера ${info.remoteVersion}")
    downloader.download(
      request =
        DownloadRequest(
          assetId = "launcher-update",
          url = info.asset.url,
          target = target,
          expectedSha256 = info.asset.sha256,
          required = true,
        ),
    )

    // These hold what ends up in PendingUpdate; they change only when the installer fallback
    // replaces the archive, and stagingDir stays empty unless a usable tree was unpacked.
    var stagingDir = ""
    var effectiveMode = info.applyMode
    var downloaded = target
    var effectiveAsset = info.asset

    // Only TREE_REPLACE artifacts whose name ends in .zip, in any case, are unpacked; a non-zip
    // TREE_REPLACE keeps an empty stagingDir.
    if (effectiveMode == UpdateApplyMode.TREE_REPLACE && filename.endsWith(".zip", ignoreCase = true)) {
      onStatus("Подготовка обновления ${info.remoteVersion}")
      // One staging directory per version, e.g. remoteVersion 1.4.2 gives ota-staging-1.4.2.
      val staging = Launcher.Directories.staging().resolve("ota-staging-${info.remoteVersion}")
      ZipTreeExtractor.unzip(target, staging)
      if (portableTreeUsable(staging)) {
        stagingDir = staging.toAbsolutePath().toString()
      } else {
        ZipTreeExtractor.deleteRecursively(staging)
        // The fallback is used only on Windows and only when the asset maps to INNO_SILENT for the
        // WINDOWS_INSTALLER channel.
        val fallback = info.fallbackAsset?.takeIf { isWindowsInstaller(it) }
        if (fallback != null) {
          onStatus("Портативный архив повреждён — скачиваем установщик")
          val fallbackDest =
            Launcher.Directories.updates().resolve(fallback.filename.ifBlank { "launcher-setup.exe" })
          downloader.download(
            request =
              DownloadRequest(
                assetId = "launcher-update-setup",
                url = fallback.url,
                target = fallbackDest,
                expectedSha256 = fallback.sha256,
                required = true,
              ),
          )
          // Switching to INNO_SILENT makes spawnFinalize route this update to the script path.
          effectiveMode = UpdateApplyMode.INNO_SILENT
          downloaded = fallbackDest
          effectiveAsset = fallback
        } else {
          error(INCOMPLETE_PORTABLE_IMAGE)
        }
      }
    }

    // launcherPid is this process; the generated scripts poll it until it exits before applying
    // anything.
    val pending =
      PendingUpdate(
        remoteVersion = info.remoteVersion,
        assetId = effectiveAsset.id,
        assetFilename = effectiveAsset.filename,
        downloadedPath = downloaded.toAbsolutePath().toString(),
        sha256 = effectiveAsset.sha256,
        installRoot = installRoot.toAbsolutePath().toString(),
        relaunchCmd = LauncherInstallLocator.relaunchCommand(installRoot),
        channel = info.channel.name,
        applyMode = effectiveMode.name,
        stagingDir = stagingDir,
        launcherPid = ProcessHandle.current().pid(),
      )
    PendingUpdateStore.write(pending)
    return pending
  }

  /**
   * The default argument reads the stored record, throwing if none exists; verification runs
   * before any process is spawned.
   */
  fun spawnFinalize(
    pending: PendingUpdate = PendingUpdateStore.read() ?: error("Нет pending update"),
  ) {
    PendingUpdateVerifier.verifyOrThrow(pending)
    when (UpdateApplyMode.valueOf(pending.applyMode)) {
      UpdateApplyMode.INNO_SILENT,
      UpdateApplyMode.OPEN_PACKAGE,
      -> spawnScriptFinalize(pending)
      UpdateApplyMode.TREE_REPLACE -> spawnJvmFinalize(pending)
    }
  }

  /**
   * If the staging root holds an AppImage or DMG file this delegates to the script path; otherwise
   * it launches UpdaterMainKt under a Java home chosen by updaterJavaHome.
   */
  private fun spawnJvmFinalize(pending: PendingUpdate) {
    val stagingRoot = pending.stagingDir.takeIf { it.isNotBlank() }?.let { Path.of(it) }
    val staging = stagingRoot?.let { ZipTreeExtractor.findAppImageFile(it) }
    val dmg = stagingRoot?.let { ZipTreeExtractor.findDmgFile(it) }
    if (staging == null && dmg == null) {
      if (stagingRoot != null && !portableTreeUsable(stagingRoot)) {
        error(INCOMPLETE_PORTABLE_IMAGE)
      }
      val java = updaterJavaHome(stagingRoot, LauncherInstallLocator.installRoot())
        ?: error("Нет runtime для HfUpdater")
      val javaExe = LauncherInstallLocator.bundledJava(java)
      // Jars come from the Java home when it has an app folder, else the install root, else the
      // Java home itself.
      val jars =
        LauncherInstallLocator.appClasspathJars(
          java.takeIf { Files.isDirectory(it.resolve("app")) }
            ?: LauncherInstallLocator.installRoot()
            ?: java,
        )
      if (jars.isEmpty()) error("No app jars for updater classpath")
      // The path.separator property joins entries, which is ";" on Windows and ":" on Unix.
      val cp =
        jars.joinToString(System.getProperty("path.separator")) { it.toAbsolutePath().toString() }
      val marker = PendingUpdateStore.path().toAbsolutePath().toString()
      startDetached(
        listOf(
          javaExe.toAbsolutePath().toString(),
          "-cp",
          cp,
          "dev.dorravo.launcher.update.UpdaterMainKt",
          "--marker",
          marker,
        ),
        workDir = java,
      )
      return
    }
    spawnScriptFinalize(pending)
  }

  private fun spawnScriptFinalize(pending: PendingUpdate) {
    val win = System.getProperty("os.name").lowercase().contains("win")
    val workDir = Launcher.Directories.staging().resolve("ota-scripts")
    Files.createDirectories(workDir)
    val marker = PendingUpdateStore.path().toAbsolutePath().toString()
    if (win) {
      val script = workDir.resolve("apply-update.cmd")
      val downloaded = pending.downloadedPath
      val installRoot = pending.installRoot
      // Each relaunch argument is quoted, e.g. [a, b c] becomes "a" "b c".
      val relaunch = pending.relaunchCmd.joinToString(" ") { "\"$it\"" }
      val pid = pending.launcherPid
      val text = buildString {
        appendLine("@echo off")
        appendLine("setlocal")
        // tasklist filtered by PID is piped into find; errorlevel 0 means the PID is still listed,
        // so the loop sleeps one second and retries, then waits one more second after exit.
        appendLine(":wait")
        appendLine("tasklist /FI \"PID eq $pid\" 2>NUL | find \"$pid\" >NUL")
        appendLine("if not errorlevel 1 (")
        appendLine("  timeout /t 1 /nobreak >NUL")
        appendLine("  goto wait")
        appendLine(")")
        appendLine("timeout /t 1 /nobreak >NUL")
        when (UpdateApplyMode.valueOf(pending.applyMode)) {
          UpdateApplyMode.INNO_SILENT -> {
            appendLine(
              "\"$downloaded\" /VERYSILENT /NORESTART /SUPPRESSMSGBOXES /CLOSEAPPLICATIONS /DIR=\"$installRoot\"",
            )
            // errorlevel 1 means exit code 1 or higher, so the marker is deleted and the launcher
            // relaunched only after a zero installer exit code.
            appendLine("if errorlevel 1 exit /b 1")
            appendLine("del /f /q \"$marker\" 2>NUL")
            appendLine("start \"\" $relaunch")
          }
          // The package is opened without waiting for it to finish before the marker is removed.
          UpdateApplyMode.OPEN_PACKAGE -> {
            appendLine("start \"\" \"$downloaded\"")
            appendLine("del /f /q \"$marker\" 2>NUL")
          }
          // Runs the updater from the installed runtime with an app\* wildcard classpath and
          // leaves the marker for the updater.
          UpdateApplyMode.TREE_REPLACE -> {
            val installRoot = pending.installRoot
            appendLine(
              "\"$installRoot\\runtime\\bin\\java.exe\" -cp \"$installRoot\\app\\*\" dev.dorravo.launcher.update.UpdaterMainKt --marker \"$marker\"",
            )
          }
        }
      }
      script.writeText(text)
      // start with an empty title and /MIN runs the script in a new minimized window.
      startDetached(
        listOf("cmd", "/c", "start", "", "/MIN", script.toAbsolutePath().toString()),
        workDir = workDir,
      )
      return
    }

    val script = workDir.resolve("apply-update.sh")
    val pid = pending.launcherPid
    val text = buildString {
      appendLine("#!/usr/bin/env bash")
      appendLine("set -euo pipefail")
      // kill -0 only tests that the PID exists, polling every half second.
      appendLine("while kill -0 $pid 2>/dev/null; do sleep 0.5; done")
      appendLine("sleep 1")
      when (UpdateApplyMode.valueOf(pending.applyMode)) {
        UpdateApplyMode.INNO_SILENT -> appendLine("echo unexpected INNO on unix; exit 1")
        UpdateApplyMode.OPEN_PACKAGE -> {
          // The fallbacks end in true so set -e does not abort before the marker removal.
          appendLine("xdg-open \"${pending.downloadedPath}\" || open \"${pending.downloadedPath}\" || true")
          appendLine("rm -f \"$marker\"")
        }
        UpdateApplyMode.TREE_REPLACE -> {
          appendLine(
            "\"${pending.installRoot}/runtime/bin/java\" -cp \"${pending.installRoot}/app/*\" dev.dorravo.launcher.update.UpdaterMainKt --marker \"$marker\"",
          )
        }
      }
    }
    script.writeText(text)
    script.toFile().setExecutable(true)
    startDetached(listOf("bash", script.toAbsolutePath().toString()), workDir = workDir)
  }

  /**
   * The child is started and never waited on; the working directory is set only when it exists.
   */
  private fun startDetached(cmd: List<String>, workDir: Path) {
    val pb = ProcessBuilder(cmd)
    if (Files.exists(workDir)) {
      pb.directory(workDir.toFile())
    }
    // Any failure creating the logs directory is swallowed, and output is then discarded.
    val logFile =
      runCatching {
          Files.createDirectories(Launcher.Directories.logs())
          Launcher.Directories.logs().resolve(UPDATER_LOG).toFile()
        }.getOrNull()
    if (logFile != null) {
      pb.redirectErrorStream(true)
      pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
    } else {
      pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      pb.redirectError(ProcessBuilder.Redirect.DISCARD)
    }
    pb.start()
  }

  fun pendingReady(): Boolean {
    // False when no record is stored; otherwise the store decides readiness.
    val pending = PendingUpdateStore.read() ?: return false
    return PendingUpdateStore.isReadyForApply(pending)
  }

  /** Whether the unpacked staging tree holds a usable portable image. */
  fun portableTreeUsable(staging: Path): Boolean {
    if (!Files.isDirectory(staging)) return false
    if (ZipTreeExtractor.findAppImageFile(staging) != null) return true
    if (ZipTreeExtractor.findDmgFile(staging) != null) return true
    val root = ZipTreeExtractor.findAppImageRoot(staging)
    return LauncherInstallLocator.isCompleteImage(root)
  }

  /**
   * Prefers the staged image root when it carries a bundled Java, else the install root; null only
   * if neither applies.
   */
  fun updaterJavaHome(staging: Path?, installRoot: Path?): Path? {
    val imageRoot =
      staging
        ?.takeIf { Files.isDirectory(it) }
        ?.let { ZipTreeExtractor.findAppImageRoot(it) }
        ?.takeIf { LauncherInstallLocator.bundledJavaOrNull(it) != null }
    return imageRoot ?: installRoot
  }

  private fun isWindowsInstaller(asset: LauncherReleaseAsset): Boolean {
    // Always false off Windows, whatever the asset is.
    if (!System.getProperty("os.name").lowercase().contains("win")) return false
    return LauncherUpdateService.applyModeFor(asset, InstallChannel.WINDOWS_INSTALLER) ==
      UpdateApplyMode.INNO_SILENT
  }
}
