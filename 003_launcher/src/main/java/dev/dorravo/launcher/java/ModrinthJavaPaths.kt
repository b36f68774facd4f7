/*
 * Collects Java homes that Modrinth App keeps in its java_versions directories. candidateRoots
 * builds the roots from APPDATA, LOCALAPPDATA and a user-home fallback, keeping only existing
 * directories. discoverInstallations then probes each immediate subdirectory and tags each hit
 * with the Modrinth source.
 */
package dev.dorravo.launcher.java

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

/**
 * Discovers Java runtimes installed by Modrinth App under
 * `%APPDATA%/ModrinthApp/meta/java_versions/<version>/`.
 */
object ModrinthJavaPaths {
    fun candidateRoots(): List<Path> {
        val home = Path.of(System.getProperty("user.home"))
        // The insertion-ordered set drops the home fallback when it equals the APPDATA path, so
        // that root is not listed twice.
        val roots = linkedSetOf<Path>()

        System.getenv("APPDATA")?.takeIf { it.isNotBlank() }?.let { appdata ->
            roots.add(Path.of(appdata, "ModrinthApp", "meta", "java_versions"))
        }
        System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { local ->
            roots.add(Path.of(local, "ModrinthApp", "meta", "java_versions"))
        }

        roots.add(home.resolve("AppData/Roaming/ModrinthApp/meta/java_versions"))
        return roots.filter { it.exists() && it.isDirectory() }
    }

    fun discoverInstallations(): List<JavaInstallation> {
        val found = mutableListOf<JavaInstallation>()
        for (root in candidateRoots()) {
            if (!root.isDirectory()) {
                continue
            }
            // use closes the directory stream. Only one level below each root is probed, not
            // deeper.
            Files.list(root).use { children ->
                children
                    .filter { it.isDirectory() }
                    .forEach { child ->
                        JavaDiscovery.probeJavaHome(child)?.let { installation ->
                            found += installation.copy(source = JavaDiscoverySource.Modrinth.id)
                        }
                    }
            }
        }
        // Deduplicates by absolute normalized path and keeps the first occurrence.
        return found.distinctBy { it.path.toAbsolutePath().normalize() }
    }
}
