/*
 * Moves the Java home at currentHome to newHome and returns newHome. It first creates newHome's
 * parent, then clears any existing newHome by deleting the deepest paths first, so each directory
 * is empty when it is removed.
 */
package dev.dorravo.launcher.java

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

internal class ManagedJavaMigration(
    private val newHome: Path,
    private val currentHome: Path,
) : suspend (CoroutineScope) -> Path {

    override suspend fun invoke(scope: CoroutineScope): Path {
        newHome.parent?.let { Files.createDirectories(it) }
        if (Files.exists(newHome)) {
            Files.walk(newHome).sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
        Files.move(currentHome, newHome)
        return newHome
    }
}
