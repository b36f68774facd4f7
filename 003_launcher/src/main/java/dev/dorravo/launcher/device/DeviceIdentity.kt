/*
 * Supplies a per-install id and a per-machine salt to a launched child process, either as JVM
 * system properties or as environment variables. Both values come from getMaterial, which builds
 * the pair once and caches it. The install id is read from, or written to, a JSON file in the
 * launcher data directory. The salt hashes a machine id, which comes from the registry, the
 * machine-id files or ioreg depending on os.name, and falls back to the install id when none is
 * found.
 */
package dev.dorravo.launcher.device

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.files.writeTextFile
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.jvm.Volatile

internal object DeviceIdentity {
    data class Material(
        val installId: String,
        val machineSalt: String,
    )

    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * Volatile so that the unlocked read in getMaterial sees a Material fully published by another
     * thread.
     */
    @Volatile
    private var cachedMaterial: Material? = null

    fun toJvmArgs(): List<String> {
        val material = getMaterial()
        return listOf(
            "-Dhf.device.installId=${material.installId}",
            "-Dhf.device.machineSalt=${material.machineSalt}",
        )
    }

    fun getEnvironment(): Map<String, String> {
        val material = getMaterial()
        return mapOf(
            "HF_DEVICE_INSTALL_ID" to material.installId,
            "HF_DEVICE_MACHINE_SALT" to material.machineSalt,
        )
    }

    private fun getMaterial(): Material {
        cachedMaterial?.let { return it }
        // The second check inside the lock stops two racing callers from each creating and writing
        // a different install id.
        synchronized(this) {
            cachedMaterial?.let { return it }
            val installId = loadOrCreateInstallId()
            val os = System.getProperty("os.name").orEmpty().lowercase()
            // When no OS id is found, or it is blank, the install id stands in, so the salt then
            // changes whenever the identity file is regenerated.
            val machineId = when {
                "win" in os -> windowsMachineGuid()
                "linux" in os -> linuxMachineId()
                "mac" in os -> macMachineUuid()
                else -> null
            }?.trim()?.takeIf { it.isNotEmpty() } ?: "fallback:$installId"
            // The salt is the hex-encoded SHA-256 of the machine id
            val hashedMachineId = MessageDigest.getInstance("SHA-256")
                .digest(machineId.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            // The salt is 64 lowercase hex characters, two for each of the 32 digest bytes; for
            // example, byte -1 gives "ff".
            return Material(
                installId = installId,
                machineSalt = hashedMachineId,
            ).also { cachedMaterial = it }
        }
    }

    private fun loadOrCreateInstallId(): String {
        val path = LauncherPaths.dataDir.resolve("device-identity.json")
        if (path.exists()) {
            // The return inside runCatching leaves the function, so unreadable JSON or a stored
            // value that is not a UUID falls through, and a fresh id overwrites the file.
            runCatching {
                val stored = json.decodeFromString(StoredIdentity.serializer(), path.readText())
                UUID.fromString(stored.installId.trim())
                return stored.installId.trim()
            }
        }

        val installId = UUID.randomUUID().toString()
        // Creating the data directory first keeps the write from failing on a first run.
        path.parent?.let(Files::createDirectories)
        path.writeTextFile(
            json.encodeToString(StoredIdentity.serializer(), StoredIdentity(installId)),
            overwrite = true,
        )
        return installId
    }

    private fun windowsMachineGuid(): String? {
        return runCatching {
            val process = ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-Command",
                "(Get-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\Cryptography').MachineGuid",
            )
                .redirectErrorStream(true)
                .start()
            process.readOutput()?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    private fun linuxMachineId(): String? {
        return runCatching {
            // Only the first file that exists is read, so if it is empty the second file is not
            // tried.
            sequenceOf("/etc/machine-id", "/var/lib/dbus/machine-id")
                .map { Paths.get(it) }
                .firstOrNull { path -> path.exists() }
                ?.readText()
                ?.trim()
                ?.takeIf(String::isNotEmpty)
        }.getOrNull()
    }

    private fun macMachineUuid(): String? {
        return runCatching {
            val process = ProcessBuilder(
                "ioreg",
                "-rd1",
                "-c",
                "IOPlatformExpertDevice",
            )
                .redirectErrorStream(true)
                .start()
            // This return leaves macMachineUuid directly, so a timed-out ioreg yields null.
            val output = process.readOutput() ?: return null
            Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"")
                .find(output)
                ?.groupValues
                ?.get(1)
        }.getOrNull()
    }

    private fun Process.readOutput(): String? {
        // Waits at most five seconds for the process to exit before reading; on timeout the
        // process is killed and null is returned, which callers treat as no id.
        if (!waitFor(5, TimeUnit.SECONDS)) {
            destroyForcibly()
            return null
        }

        return BufferedReader(
            InputStreamReader(inputStream, Charsets.UTF_8),
        ).readText()
    }

    @Serializable
    private data class StoredIdentity(
        val installId: String,
    )
}
