/*
 * Finds the packaged install directory by walking up from the running executable, then derives
 * paths inside it: the bundled Java binary, the jars under app, a per-OS command that starts the
 * launcher again, and a one-line channel marker file. Methods that take a root can also be pointed
 * at a freshly unpacked image instead of the running one. The OS is chosen by substring checks on
 * os.name, and anything not Windows or macOS takes the Linux-style branch.
 */
package dev.dorravo.launcher.update

import java.nio.file.Files
import java.nio.file.Path

/** Locates the jpackage install root (bundled runtime + `app/` jar). */
object LauncherInstallLocator {
    /**
     * Sits directly in the install root and holds a trimmed channel id plus a newline.
     */
    private const val CHANNEL_MARKER = "hf-install-channel.txt"

    /**
     * A non-blank app-path property decides alone: if findRootFromBinary returns null for it, the
     * process command is not tried.
     */
    fun installRoot(): Path? {
        System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }?.let {
            return findRootFromBinary(Path.of(it).toAbsolutePath().normalize())
        }
        ProcessHandle.current().info().command().orElse(null)?.takeIf { it.isNotBlank() }?.let {
            return findRootFromBinary(Path.of(it).toAbsolutePath().normalize())
        }
        return null
    }

    /**
     * The default argument throws IllegalStateException when no root is found; open -n asks macOS
     * for a new instance even if one is running.
     */
    fun relaunchCommand(installRoot: Path = checkNotNull(this.installRoot()) { "install root unknown" }): List<String> {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("win") -> listOf(installRoot.resolve("DorraVoLauncher.exe").toString())
            os.contains("mac") -> {
                val appBundle = findMacApp(installRoot)
                if (appBundle != null) {
                    listOf("open", "-n", appBundle.toString())
                } else {
                    val bin = installRoot.resolve("Horizon Frontier Launcher.app/Contents/MacOS/Horizon Frontier Launcher")
                    listOf(bin.toString())
                }
            }
            else -> {
                // When APPIMAGE is set, the image file itself is relaunched.
                val appImage = System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() }
                if (appImage != null) {
                    listOf(appImage)
                } else {
                    // Candidates are tried in order, and the last one is used without checking
                    // that it exists.
                    val bin = installRoot.resolve("bin/DorraVoLauncher")
                        .takeIf { Files.isRegularFile(it) }
                        ?: installRoot.resolve("DorraVoLauncher")
                            .takeIf { Files.isRegularFile(it) }
                        ?: installRoot.resolve("bin/Horizon Frontier Launcher")
                    listOf(bin.toString())
                }
            }
        }
    }

    fun bundledJavaOrNull(installRoot: Path): Path? {
        val java = bundledJavaPath(installRoot)
        return if (Files.isRegularFile(java)) java else null
    }

    fun bundledJava(installRoot: Path = checkNotNull(this.installRoot()) { "install root unknown" }): Path {
        val java = bundledJavaPath(installRoot)
        check(Files.isRegularFile(java)) { "Bundled Java not found: $java" }
        return java
    }

    /**
     * Complete means a bundled Java, at least one app jar, and a launcher binary or bundle for
     * this OS.
     */
    fun isCompleteImage(root: Path): Boolean {
        if (bundledJavaOrNull(root) == null) return false
        if (appClasspathJars(root).isEmpty()) return false
        return launcherBinaryExists(root)
    }

    private fun bundledJavaPath(installRoot: Path): Path {
        val os = System.getProperty("os.name").lowercase()
        return if (os.contains("win")) {
            installRoot.resolve("runtime").resolve("bin").resolve("java.exe")
        } else {
            installRoot.resolve("runtime").resolve("bin").resolve("java")
        }
    }

    private fun launcherBinaryExists(root: Path): Boolean {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("win") ->
                Files.isRegularFile(root.resolve("DorraVoLauncher.exe"))
            // Any .app root or .app entry passes, without checking the binary inside.
            os.contains("mac") ->
                root.fileName.toString().endsWith(".app") || findMacApp(root) != null
            else -> listOf(
                root.resolve("bin/DorraVoLauncher"),
                root.resolve("DorraVoLauncher"),
                root.resolve("bin/Horizon Frontier Launcher"),
            ).any { Files.isRegularFile(it) }
        }
    }

    /**
     * Only direct children ending in .jar, sorted by path; a missing app directory gives an empty
     * list.
     */
    fun appClasspathJars(installRoot: Path): List<Path> {
        val appDir = installRoot.resolve("app")
        if (!Files.isDirectory(appDir)) return emptyList()
        return Files.list(appDir).use { stream ->
            stream
                .filter { it.fileName.toString().endsWith(".jar") }
                .sorted()
                .toList()
        }
    }

    fun installChannelMarker(): String? {
        val root = installRoot() ?: return null
        val marker = root.resolve(CHANNEL_MARKER)
        if (!Files.isRegularFile(marker)) return null
        // Read errors and blank content both give null.
        return runCatching { Files.readString(marker).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Does nothing without a root; an existing marker is overwritten.
     */
    fun writeInstallChannelMarker(channelId: String, installRoot: Path? = this.installRoot()) {
        val root = installRoot ?: return
        Files.writeString(root.resolve(CHANNEL_MARKER), channelId.trim() + "\n")
    }

    /**
     * Checks the start directory and at most three ancestors; for example, /opt/x/bin/launcher
     * starts at /opt/x/bin, then matches /opt/x if it holds app and runtime.
     */
    private fun findRootFromBinary(binary: Path): Path? {
        var dir = if (Files.isDirectory(binary)) binary else binary.parent ?: return null
        repeat(4) {
            if (Files.isDirectory(dir.resolve("app")) && Files.isDirectory(dir.resolve("runtime"))) {
                return dir
            }
            if (Files.isDirectory(dir.resolve("Contents").resolve("app"))) {
                return dir
            }
            dir = dir.parent ?: return null
        }
        return null
    }

    /**
     * Otherwise takes the first .app entry in listing order.
     */
    private fun findMacApp(installRoot: Path): Path? {
        if (installRoot.fileName.toString().endsWith(".app")) return installRoot
        return Files.list(installRoot).use { stream ->
            stream.filter { it.fileName.toString().endsWith(".app") }.findFirst().orElse(null)
        }
    }
}
