/*
 * Finds Java homes under TLauncher's starter directory, using roots from APPDATA and a user-home
 * fallback. For each root, jre_default and every child whose lowercased name starts with jre or
 * jdk are probed. Each of these is probed as a home itself and through its immediate
 * subdirectories. Results are tagged with the TLauncher source and deduplicated by normalized
 * path.
 */
package dev.dorravo.launcher.java

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory

object TLauncherJavaPaths {
    fun discoverInstallations(): List<JavaInstallation> {
        val found = mutableListOf<JavaInstallation>()
        for (starterRoot in candidateRoots()) {
            collectFromStarterRoot(starterRoot, found)
        }
        // When the same home is found twice, the first occurrence is kept.
        return found.distinctBy { it.path.toAbsolutePath().normalize() }
    }

    internal fun candidateRoots(): List<Path> {
        val home = Path.of(System.getProperty("user.home"))
        val roots = linkedSetOf<Path>()

        System.getenv("APPDATA")?.takeIf { it.isNotBlank() }?.let { appdata ->
            roots.add(Path.of(appdata, ".tlauncher", "starter"))
        }

        roots.add(home.resolve("AppData/Roaming/.tlauncher/starter"))
        return roots.filter { it.isDirectory() }
    }

    private fun collectFromStarterRoot(starter: Path, out: MutableList<JavaInstallation>) {
        listJavaHomesUnder(starter.resolve("jre_default"), out)

        if (!starter.isDirectory()) {
            return
        }

        Files.list(starter).use { children ->
            children
                .filter { it.isDirectory() }
                .filter { child ->
                    val name = child.fileName.toString().lowercase()
                    name.startsWith("jre") || name.startsWith("jdk")
                }
                .forEach { listJavaHomesUnder(it, out) }
        }
    }

    private fun listJavaHomesUnder(root: Path, out: MutableList<JavaInstallation>) {
        if (!root.isDirectory()) {
            return
        }

        // The root is probed as a home before its children, so a home is found whether it sits
        // directly at the root or one level below it.
        JavaDiscovery.probeJavaHome(root)?.let { installation ->
            out += installation.copy(source = JavaDiscoverySource.TLauncher.id)
        }

        Files.list(root).use { children ->
            children
                .filter { it.isDirectory() }
                .forEach { child ->
                    JavaDiscovery.probeJavaHome(child)?.let { installation ->
                        out += installation.copy(source = JavaDiscoverySource.TLauncher.id)
                    }
                }
        }
    }
}
