/*
 * Holds one Java runtime's home path, version, major number and source.
 */
package dev.dorravo.launcher.java

import java.nio.file.Path

data class JavaInstallation(
    val path: Path,
    val version: String,
    val majorVersion: Int,
    val source: String,
)
