package dev.dorravo.launcher.files

import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path

/** Записывает текст через [SafeFileStore]; без [overwrite] существующий файл не трогается. */
fun Path.writeTextFile(text: String, overwrite: Boolean) {
    if (!overwrite && Files.exists(this)) throw FileAlreadyExistsException(toString())
    SafeFileStore.writeText(this, text, backupExisting = false)
}
