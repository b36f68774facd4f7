/*
 * Adds a configured server to the game's servers.dat. The NBT list is read, any entry with the
 * same address is dropped, the new entry is put first and the list is written back.
 */
package dev.dorravo.launcher.minecraft

import dev.dorravo.launcher.config.GameServerConfig
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists

object ServerListManager {
    fun addServerEntry(directory: Path, config: GameServerConfig) {
        if (!config.autoAdd) return
        directory.createDirectories()
        val serversFile = directory.resolve("servers.dat")

        val address = config.address()
        // If the existing file can't be read or parsed, the method returns and leaves the file as
        // it is instead of overwriting it.
        val currentEntries = runCatching { readServerList(serversFile) }
            .getOrElse { return }
            .filterNot { entry -> entry.getString("ip") == address }
            .toMutableList()
        currentEntries.add(
            0,
            NbtCodec.Compound(
                mapOf(
                    "name" to config.name,
                    "ip" to address,
                    "acceptTextures" to 1.toByte(),
                    "hidden" to 0.toByte()
                )
            )
        )

        val bytes = NbtCodec.writeNbt(NbtCodec.Compound(mapOf("servers" to currentEntries)))
        SafeFileStore.writeBytes(serversFile, bytes, true)
    }

    private fun readServerList(path: Path): List<NbtCodec.Compound> {
        if (!path.exists()) return emptyList()
        // A missing servers list yields an empty list, and elements that are not compounds are
        // dropped.
        return NbtCodec.readNbt(Files.readAllBytes(path))
            .getList("servers")
            ?.filterIsInstance<NbtCodec.Compound>()
            ?: emptyList()
    }
}
