/*
 * Keeps one remembered username and password in a file under the launcher data directory, as a
 * one-byte format tag followed by a JSON payload. save trims and checks the input, encodes it,
 * wraps it with Windows DPAPI when os.name contains "win", writes through a temp file, then
 * narrows file permissions. load reverses this and returns null for a missing, short, unknown-tag
 * or incomplete file. Any exception during load deletes the file.
 */
package dev.dorravo.launcher.auth

import dev.dorravo.launcher.LauncherPaths
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

/** "Remember me" login, kept in its own file (saved-login.bin). */
object SavedLoginStore {

    @Volatile var migrated: Boolean = false
        private set

    fun markMigrated() { migrated = true }

    @Serializable
    private class Payload(val username: String, val password: String) {
        /**
         * The password is left out so that logging a Payload never prints it.
         */
        override fun toString(): String = "Payload(username=$username)"
    }

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The getter resolves on every access, so it follows the current LauncherPaths.dataDir.
     */
    private val path: Path get() = LauncherPaths.dataDir.resolve("saved-login.bin")

    fun load(): SavedLogin? {
        val file = path
        if (!Files.exists(file)) return null
        return try {
            val raw = Files.readAllBytes(path)
            // A file needs the tag byte plus at least one payload byte. A lone 0x02 byte returns
            // null here without deleting the file.
            if (raw.size < 2) return null
            // first byte: 0x01 = protected payload (Windows), 0x02 = plain payload
            val data = when (raw[0]) {
                0x01.toByte() -> DpapiCipher.decrypt(raw.copyOfRange(1, raw.size))
                0x02.toByte() -> raw.copyOfRange(1, raw.size)
                else -> return null
            }
            val payload = json.decodeFromString(Payload.serializer(), data.decodeToString())
            // The username must be non-blank, while any non-empty password is accepted.
            if (payload.username.isNotBlank() && payload.password.isNotEmpty()) {
                SavedLogin(payload.username, payload.password)
            } else {
                null
            }
        } catch (_: Throwable) {
            // A decrypt failure, bad JSON or read error removes the file, so later loads return
            // null at the exists check.
            delete()
            null
        }
    }

    fun save(username: String, password: String) {
        val trimmed = username.trim()
        if (trimmed.isEmpty() || password.isEmpty()) return
        val payloadBytes = json.encodeToString(Payload.serializer(), Payload(trimmed, password)).encodeToByteArray()
        // load switches on the stored tag, not the current OS, to decide whether to decrypt.
        val blob = if (System.getProperty("os.name", "").lowercase().contains("win")) {
            byteArrayOf(0x01) + DpapiCipher.encrypt(payloadBytes)
        } else {
            byteArrayOf(0x02) + payloadBytes
        }
        val dest = path
        val tmp = dest.resolveSibling(dest.fileName.toString() + ".tmp")
        Files.write(tmp, blob)
        try {
            // The temp file plus move keeps a half-written blob from ever sitting at dest. If the
            // atomic move throws, the plain move still replaces dest.
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Throwable) {
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING)
        }
        // best-effort: restrict to the current user (owner-only where POSIX/ACL is supported)
        runCatching {
            Files.getFileAttributeView(dest, PosixFileAttributeView::class.java)
                ?.setPermissions(PosixFilePermissions.fromString("rw-------"))
        }
        runCatching {
            Files.getFileAttributeView(dest, AclFileAttributeView::class.java)?.let { view ->
                val owner = Files.getOwner(dest)
                // This replaces the whole ACL with a single ALLOW entry that grants the owner
                // every permission.
                view.acl = listOf(
                    AclEntry.newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(owner)
                        .setPermissions(java.util.EnumSet.allOf(AclEntryPermission::class.java))
                        .build(),
                )
            }
        }
    }

    fun delete() {
        // Errors are swallowed so that load's catch block can call this without a second failure.
        runCatching { Files.deleteIfExists(path) }
    }

    /** Windows-only protection of the saved payload (format byte 0x01). */
    private object DpapiCipher {
        fun encrypt(data: ByteArray): ByteArray = com.sun.jna.platform.win32.Crypt32Util.cryptProtectData(data)

        fun decrypt(data: ByteArray): ByteArray = com.sun.jna.platform.win32.Crypt32Util.cryptUnprotectData(data)
    }
}
