/*
 * Checks a downloaded launcher update against its expected SHA-256. failureReason runs three
 * checks in order (hash format, file present, computed digest) and returns the first problem as
 * text, or null when all pass. matches and verifyOrThrow wrap that result as a boolean or an
 * exception.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.download.FileDownloader
import java.nio.file.Files
import java.nio.file.Path

/**
 * Проверяет скачанный файл обновления лаунчера.
 */
object PendingUpdateVerifier {
    private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

    fun matches(pending: PendingUpdate): Boolean = failureReason(pending) == null

    fun failureReason(pending: PendingUpdate): String? {
        if (!SHA256_HEX.matches(pending.sha256)) {
            return "обновление без контрольной суммы SHA-256"
        }
        val path = Path.of(pending.downloadedPath)
        if (!Files.exists(path)) {
            return "файл обновления не найден: $path"
        }
        // The return inside runCatching leaves failureReason directly with the mismatch message,
        // so only exceptions thrown while hashing reach getOrElse.
        return runCatching {
            val actual = FileDownloader.sha256Hex(path)
            if (!actual.equals(pending.sha256, ignoreCase = true)) {
                return "SHA-256 не совпадает (ожидалось ${pending.sha256}, получено $actual)"
            }
            null
        }.getOrElse { "не удалось посчитать SHA-256: ${it.message}" }
    }

    fun verifyOrThrow(pending: PendingUpdate) {
        failureReason(pending)?.let { reason ->
            error("Обновление лаунчера отклонено: $reason")
        }
    }
}
