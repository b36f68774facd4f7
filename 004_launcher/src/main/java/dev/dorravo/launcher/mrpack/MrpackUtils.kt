/*
 * Shared helpers for pack import and update. They normalize manifest entry paths, keep the archive
 * and the instance folder apart, and load the manifest saved inside an instance.
 */
package dev.dorravo.launcher.mrpack

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText

import kotlinx.serialization.c.f
import kotlinx.serialization.c.q

object MrpackUtils {
  private val json =
    q.a { builder: f ->
      builder.b()
    }

  /**
   * Example: .\mods//./x.jar becomes ./mods//./x.jar. It then loses its leading ./ and the inner
   * /. to give mods//x.jar, and the repeated slashes collapse to mods/x.jar.
   */
  @JvmStatic
  fun normalizePath(rawPath: String): String =
    rawPath
      .replace('\\', '/')
      .trimStart('/')
      .replace(Regex("""^(?:\./)+"""), "")
      .replace(Regex("""/\.(?=/|$)"""), "")
      .replace(Regex("""/+"""), "/")

  @JvmStatic
  fun prepareTarget(
    mrpackPath: Path,
    instanceDir: Path,
  ) {
    val normalizedMrpack = mrpackPath.toAbsolutePath().normalize()
    val normalizedTarget = instanceDir.toAbsolutePath().normalize()
    require(!normalizedTarget.startsWith(normalizedMrpack)) {
      "Папка экземпляра не может находиться внутри mrpack"
    }
    if (normalizedMrpack.startsWith(normalizedTarget)) {
      error("Импорт недоступен: mrpack находится внутри папки экземпляра")
    }
    instanceDir.createDirectories()
  }

  /**
   * Returns null for a missing or undecodable file.
   */
  @JvmStatic
  fun readInstalledManifest(instanceDir: Path): MrpackManifest? {
    val file = instanceDir.resolve(".minecraft-client/mrpack-manifest.json")
    if (Files.notExists(file)) return null
    return runCatching {
      json.c()
      json.a(MrpackManifest.serializer(), file.readText())
    }.getOrNull()
  }
}
