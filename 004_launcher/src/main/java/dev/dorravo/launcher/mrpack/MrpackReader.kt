/*
 * Opens a .mrpack archive and decodes its modrinth.index.json entry into an MrpackManifest,
 * reading the text as UTF-8.
 */
package dev.dorravo.launcher.mrpack

import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.name

import kotlinx.serialization.c.f
import kotlinx.serialization.c.q

object MrpackReader {
  private fun configureJson(builder: f) {
    builder.b()
  }

  private val manifestFormat =
    q.a { builder: f ->
      configureJson(builder)
    }

  /**
   * Throws IllegalStateException naming the archive when the index entry is absent. The zip is
   * closed either way by use.
   */
  @JvmStatic
  fun readManifest(mrpackPath: Path): MrpackManifest =
    ZipFile(mrpackPath.toFile()).use { zip ->
      val entry =
        zip.getEntry("modrinth.index.json")
          ?: error("modrinth.index.json not found in ${mrpackPath.name}")
      zip.getInputStream(entry).bufferedReader(Charsets.UTF_8).readText().let { manifestText ->
        manifestFormat.c()
        manifestFormat.a(MrpackManifest.serializer(), manifestText)
      }
    }
}
