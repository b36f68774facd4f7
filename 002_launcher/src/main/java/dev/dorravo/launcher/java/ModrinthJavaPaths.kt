/*
 * Finds Java runtimes installed by the Modrinth App. candidateRoots builds an ordered list of
 * possible java_versions folders from APPDATA, LOCALAPPDATA and a home-directory fallback, and
 * keeps only those that exist. discoverInstallations probes each direct subfolder of those roots,
 * marks hits with the Modrinth source and removes duplicates.
 */
package dev.dorravo.launcher.java

import java.nio.file.Files
import java.nio.file.Path

object ModrinthJavaPaths {
    fun candidateRoots(): List<Path> {
        val home = Path.of(System.getProperty("user.home"))
        // A linked set keeps the insertion order and stores an identical path only once.
        val configured = linkedSetOf<Path>()
        System.getenv("APPDATA")?.takeIf { it.isNotBlank() }?.let {
            configured.add(Path.of(it, "ModrinthApp", "meta", "java_versions"))
        }
        System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let {
            configured.add(Path.of(it, "ModrinthApp", "meta", "java_versions"))
        }
        configured.add(home.resolve("AppData/Roaming/ModrinthApp/meta/java_versions"))

        return configured.filter { Files.exists(it) && Files.isDirectory(it) }
    }

    fun discoverInstallations(): List<JavaInstallation> {
        val discovered = mutableListOf<JavaInstallation>()
        for (root in candidateRoots()) {
            // Checked again because a root may have been removed after candidateRoots returned.
            if (!Files.isDirectory(root)) continue
            Files.list(root).use { children ->
                children
                    .filter { Files.isDirectory(it) }
                    .forEach { javaRoot ->
                        JavaDiscovery.probeJavaHome(javaRoot)?.let { java ->
                            discovered.add(java.copy(source = JavaDiscoverySource.Modrinth.id))
                        }
                    }
            }
        }
        // A runtime reached through two roots is kept once; the first one found is the one kept.
        return discovered.distinctBy { it.path.toAbsolutePath().normalize() }
    }
}
