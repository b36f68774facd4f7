package dev.dorravo.launcher.minecraft

import java.nio.file.Files
import java.nio.file.Path

/** Prepares a directory the way the Forge / NeoForge installers expect a .minecraft folder to look. */
object MinecraftDirectories {
    fun prepare(root: Path) {
        Files.createDirectories(root.resolve("versions"))
        Files.createDirectories(root.resolve("libraries"))
        // The installers refuse to run without a launcher profile file.
        val profiles = root.resolve("launcher_profiles.json")
        if (!Files.exists(profiles)) Files.writeString(profiles, "{\"profiles\":{}}")
    }
}
