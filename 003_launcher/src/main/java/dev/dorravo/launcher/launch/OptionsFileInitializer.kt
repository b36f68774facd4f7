package dev.dorravo.launcher.launch

import java.nio.file.Files
import java.nio.file.Path

/**
 * Creates a conservative Vanilla options.txt the first time a game directory is
 * used. Existing options are never overwritten, so user choices survive launches.
 */
object OptionsFileInitializer {
    fun ensureDefaultOptions(gameDir: Path) {
        val optionsFile = gameDir.resolve("options.txt")
        // An existing file, even an empty one, is left untouched.
        if (Files.exists(optionsFile)) return

        // gameDir must already exist. Each entry goes on its own line, and the file ends with a
        // newline.
        Files.writeString(
            optionsFile,
            listOf(
                "renderDistance:5",
                "simulationDistance:4",
                "graphicsMode:fast",
                "maxFps:60",
                "particles:1",
                "mipmapLevels:0",
                "biomeBlendRadius:0",
                "entityDistanceScaling:0.5"
            ).joinToString(separator = "\n", postfix = "\n")
        )
    }
}
