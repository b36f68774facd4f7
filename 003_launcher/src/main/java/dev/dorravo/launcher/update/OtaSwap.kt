package dev.dorravo.launcher.update

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.recovery.JournalStore
import dev.dorravo.launcher.storage.SafeFileStore
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.name
import kotlin.text.Charsets

/**
 * Самообновление портативного лаунчера обменом каталогов:
 *
 * ```
 * root/                →  root.ota-old/         (переименование)
 * root.ota-new/        →  root/                 (переименование)
 *   + journal "SWAP" + recover-скрипт рядом с деревом
 * ```
 *
 * Ход обмена записывается в журнал (фазы SWAP → VERIFY → CONFIRMED). Новая версия подтверждает
 * запуск через [confirmRunning]; без подтверждения [awaitConfirmation] возвращает старое дерево.
 */
object OtaSwap {
    const val KEY = "launcher-ota"
    const val PHASE_SWAP = "SWAP"
    const val PHASE_VERIFY = "VERIFY"
    const val PHASE_CONFIRMED = "CONFIRMED"
    private const val ROLLBACK_NOTE = "ota-rolled-back.txt"
    const val RECOVER_SCRIPT = "DorraVoLauncher-recover.cmd"

    fun newRoot(root: Path): Path = root.resolveSibling(root.name + ".ota-new")
    fun oldRoot(root: Path): Path = root.resolveSibling(root.name + ".ota-old")

    /**
     * Стадия нового дерева: копируем весь образ в `<root>.ota-new`, сверяем копию с исходником
     * (каждый файл с размером), fsync'им все файлы и проверяем полноту образа.
     */
    fun stage(source: Path, root: Path): Path {
        val staging = newRoot(root)
        // This removes a partial copy from an earlier attempt so it cannot mix with the new one.
        ZipTreeExtractor.deleteRecursively(staging)
        ZipTreeExtractor.copyTree(source, staging)

        // Сверка размеров файлов копии с исходником, затем fsync и проверка полноты.
        val expected = treeSizes(source)
        val actual = treeSizes(staging)
        check(actual == expected) { "Копия обновления не совпадает с архивом (${actual.size}/${expected.size})" }
        Files.walk(staging).use { stream -> stream.filter(Files::isRegularFile).toList() }.forEach(::fsync)
        check(LauncherInstallLocator.isCompleteImage(staging)) {
            "Портативное обновление лаунчера распаковалось не полностью. " +
                "Скачайте установщик с сайта и установите поверх."
        }
        return staging
    }

    /** Обмен каталогов + recover-скрипт + запись journal. */
    fun swap(root: Path, version: String) {
        val staging = newRoot(root)
        val old = oldRoot(root)
        check(Files.exists(staging)) { "Нет подготовленного обновления: $staging" }
        // Files.move fails if the target exists, so any earlier old tree must go first.
        ZipTreeExtractor.deleteRecursively(old)

        JournalStore.create(KEY, "LAUNCHER_OTA", PHASE_SWAP, mapOf(
            "root" to root.toString(),
            "version" to version,
        ))

        // Recover-скрипт пишется до обоих move: если процесс оборвётся между ними, на диске
        // останется root.name.ota-old плюс этот скрипт — и обмен можно откатить вручную.
        writeRecoverScript(root)

        // Root may be absent, for example after a manual recovery. In that case only the second
        // move happens.
        retry { if (Files.exists(root)) Files.move(root, old) }
        try {
            retry { Files.move(staging, root) }
        } catch (e: Exception) {
            // Новое дерево не встало — возвращаем старое.
            FileLogger.error("OTA: new tree could not be moved in; restoring the old one", e)
            // The old tree is restored only when nothing landed at root, so a tree that did arrive
            // is never overwritten.
            if (!Files.exists(root) && Files.exists(old)) Files.move(old, root)
            JournalStore.clear(KEY)
            throw e
        }
        // The VERIFY phase is saved only after the new tree is in place. A later confirmRunning
        // that finds the staging directory still present can therefore tell that the second move
        // never finished.
        JournalStore.save(JournalStore.load(KEY)!!.copy(phase = PHASE_VERIFY))
    }

    /**
     * Ожидание подтверждения от запущенного экземпляра. true — новая версия встала. false —
     * новая версия НЕ подтвердила запуск (процесс завершился или не успел за timeoutMs):
     * старое дерево возвращается на место, и лаунчер перезапускается через relaunch.
     */
    fun awaitConfirmation(process: Process?, root: Path, relaunch: () -> Process?, timeoutMs: Long = 120_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // A missing entry counts as success. After confirming, confirmRunning clears the
            // journal in the background, so it can disappear before CONFIRMED is observed here.
            val entry = JournalStore.load(KEY) ?: return true // журнал уже очищен
            if (entry.phase == PHASE_CONFIRMED) return true
            if (process != null && !process.isAlive) break // процесс завершился без подтверждения
            Thread.sleep(500)
        }
        // Не подтвердило — завершаем оставшийся процесс.
        process?.let { if (it.isAlive) { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) } }
        // Могла подтвердить в последние мгновения между проверкой и destroy().
        if (JournalStore.load(KEY)?.phase == PHASE_CONFIRMED) return true

        rollback(root, "новая версия не запустилась")
        relaunch()
        return false
    }

    /** Возвращает старое дерево на место, удаляет неудачное и оставляет заметку с причиной отката. */
    fun rollback(root: Path, reason: String) {
        val old = oldRoot(root)
        if (!Files.exists(old)) {
            FileLogger.warn("OTA rollback requested but ${old.name} is missing")
            JournalStore.clear(KEY)
            return
        }
        val failed = root.resolveSibling(root.name + ".ota-failed")
        ZipTreeExtractor.deleteRecursively(failed)
        // The failed directory is cleared both before and after, so a stale one from an earlier
        // attempt cannot block moving root aside.
        if (Files.exists(root)) retry { Files.move(root, failed) }
        retry { Files.move(old, root) }
        ZipTreeExtractor.deleteRecursively(failed)
        // A failure to write the note is ignored, so the journal is still cleared.
        runCatching {
            SafeFileStore.writeText(
                LauncherPaths.dataDir.resolve(ROLLBACK_NOTE), reason, backupExisting = false,
            )
        }
        JournalStore.clear(KEY)
        FileLogger.warn("OTA rolled back: $reason")
    }

    /**
     * Подтверждает запущенную после обмена новую версию и чистит артефакты обмена.
     * Возвращает сообщение для пользователя, если обновление было отменено или прервано.
     */
    fun confirmRunning(): String? {
        val rolledBack = LauncherPaths.dataDir.resolve(ROLLBACK_NOTE)
        var message: String? = null
        if (Files.isRegularFile(rolledBack)) {
            // If the note cannot be read, no message is shown, but the note is still deleted.
            val reason = runCatching { Files.readString(rolledBack) }.getOrNull()
            runCatching { Files.delete(rolledBack) }
            message = reason?.let { "Обновление лаунчера отменено ($it) — работает прежняя версия" }
        }

        val entry = JournalStore.load(KEY) ?: return message
        val root = entry.data["root"]?.let { Path.of(it) }
        if (root == null) {
            JournalStore.clear(KEY)
            return message
        }

        val staged = newRoot(root)
        // A leftover staging directory means the swap stopped before staging became root, so the
        // running tree is not the new version.
        if (Files.exists(staged)) {
            // Новое дерево так и не встало на место: удаляем его, обновление будет скачано заново.
            ZipTreeExtractor.deleteRecursively(newRoot(root))
            JournalStore.clear(KEY)
            return "Обновление лаунчера было прервано — оно будет скачано заново"
        }

        JournalStore.save(entry.copy(phase = PHASE_CONFIRMED))
        // Старое дерево и recover-скрипт удаляются в фоне через 5 секунд.
        Thread {
            Thread.sleep(5_000)
            ZipTreeExtractor.deleteRecursively(oldRoot(root))
            runCatching { root.resolveSibling(RECOVER_SCRIPT).let(Files::deleteIfExists) }
            JournalStore.clear(KEY)
        }.apply { isDaemon = true }.start()
        return message
    }

    /**
     * Recover-скрипт: ручной откат, если процесс оборвётся между двумя move.
     * Пишется только на Windows.
     */
    private fun writeRecoverScript(root: Path) {
        // A missing os.name is treated as non-Windows.
        if ((System.getProperty("os.name") ?: "").lowercase().contains("win").not()) return
        runCatching {
            // % в имени каталога экранируется для cmd.
            val name = root.name.replace("%", "%%")
            val body = buildString {
                appendLine("@echo off")
                // The script body is UTF-8 with Cyrillic text, so the console code page is
                // switched to match.
                appendLine("chcp 65001 >nul")
                appendLine("cd /d \"%~dp0\"")
                // An app folder under root means the tree is intact.
                appendLine("if exist \"$name\\app\" (echo Лаунчер на месте, восстанавливать нечего. & pause & exit /b 0)")
                appendLine("if exist \"$name.ota-old\" (")
                appendLine("  if exist \"$name\" rmdir /s /q \"$name\"")
                appendLine("  move \"$name.ota-old\" \"$name\"")
                appendLine(") else if exist \"$name.ota-new\" (")
                appendLine("  move \"$name.ota-new\" \"$name\"")
                appendLine(")")
                appendLine("echo Готово. Запустите лаунчер.")
                appendLine("pause")
            }
            val script = root.resolveSibling(RECOVER_SCRIPT)
            SafeFileStore.writeBytes(script, body.replace("\n", "\r\n").toByteArray(Charsets.UTF_8), atomic = false)
        }.onFailure { FileLogger.warn("Could not write OTA recover script", it) }
    }

    /**
     * Separators are normalised so keys compare the same on every OS. Map equality catches
     * missing, extra and resized files.
     */
    private fun treeSizes(root: Path): Map<String, Long> =
        Files.walk(root).use { stream -> stream.filter(Files::isRegularFile).toList() }
            .associate { root.relativize(it).toString().replace('\\', '/') to Files.size(it) }

    private fun fsync(file: Path) {
        // Opening in append mode avoids truncating the file. Sync failures are ignored.
        runCatching { FileOutputStream(file.toFile(), true).use { it.fd.sync() } }
    }

    // До 40 попыток с паузой 500 мс; после последней неудачи бросается последняя ошибка.
    private fun retry(action: () -> Unit) {
        var lastError: Exception? = null
        repeat(40) {
            // 40 tries with 500 ms pauses allow about 20 seconds in total.
            try { action(); return } catch (e: Exception) { lastError = e; Thread.sleep(500) }
        }
        // This is non-null, since all 40 attempts failed.
        throw lastError!!
    }
}
