/*
 * Fetches Minecraft version ids and, for one Minecraft version, the Fabric, Forge and NeoForge
 * version lists over HTTP. Fabric data comes from a JSON meta API, where entries are merged by
 * version string and sorted. Forge and NeoForge data comes from Maven metadata XML: version tags
 * are scraped out, filtered against the Minecraft version and sorted. Each Maven path runs inside
 * a task object under a 60-second outer timeout, while the metadata download tries Ktor for 45
 * seconds before a blocking fallback. Most loader failures become an empty list, often with a log
 * line, but listMinecraftVersions lets its errors reach the caller.
 */
package dev.dorravo.launcher.version

import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.minecraft.VersionManifest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Minecraft ve loader (Fabric, Forge, NeoForge) sürüm listelerini çeker.
 */
class VersionCatalogService(
  private val client: HttpClient = ApiClient.getClient(),
) {
  suspend fun listMinecraftVersions(): List<String> = withContext(Dispatchers.IO) {
    // Only the ids are kept, in manifest order. Network and parse errors are not caught here.
    val manifest: VersionManifest = client.get("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json").body()
    manifest.versions.map { it.id }
  }

  suspend fun listFabricLoaderVersions(mcVersion: String): List<String> =
    withContext(Dispatchers.IO) {
      // Any failure gives an empty list with no log line, unlike fetchMetaLoaderVersions. The
      // stable flags are dropped.
      runCatching {
        val loaders = client.get("https://meta.fabricmc.net/v2/versions/loader/$mcVersion")
          .body<List<FabricLoaderEntry>>()
        loaders.dedupeFabricLoaderVersions().map { it.version }
      }.getOrElse { emptyList() }
    }

  suspend fun listNeoForgeVersions(mcVersion: String): List<String> =
    withContext(Dispatchers.IO) {
      listNeoForgeVersionsDetailed(mcVersion).map { it.version }
    }

  suspend fun listNeoForgeVersionsDetailed(mcVersion: String): List<FabricLoaderVersionInfo> =
    withContext(Dispatchers.IO) {
      // The task is handed this service and mcVersion. MAVEN_FETCH_TIMEOUT_MS bounds the whole
      // call, including the metadata download and its fallback.
      withTimeout(
        MAVEN_FETCH_TIMEOUT_MS,
        NeoForgeVersionDetailsTask(this@VersionCatalogService, mcVersion),
      )
    }

  internal suspend fun fetchNeoForgeVersions(mcVersion: String): List<FabricLoaderVersionInfo> {
    val xml = fetchMavenMetadata(
      "https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml",
      "NeoForge maven metadata",
    )
    // Unlike the Forge path, a blank body is also treated as unavailable.
    if (xml.isNullOrBlank()) {
      FileLogger.warn("NeoForge: maven metadata unavailable for MC $mcVersion")
      return emptyList()
    }
    val versions = parseMavenMetadataVersions(xml)
    val matched = versions
      .filter { versionMatchesMc(it, mcVersion) }
      .sortedWith(NeoForgeVersionDescending())
    if (matched.isEmpty()) {
      // The computed prefix is logged so that a mismatch between the Minecraft version and the
      // NeoForge numbering can be seen.
      FileLogger.warn("NeoForge: 0/${versions.size} versions match MC $mcVersion (prefix ${neoForgeMcPrefix(mcVersion)})")
    } else {
      FileLogger.info("NeoForge: $mcVersion → ${matched.size} versions")
    }
    // Maven metadata carries no stability flag, so every entry is marked stable.
    return matched.map { FabricLoaderVersionInfo(version = it, stable = true) }
  }

  suspend fun listForgeVersions(mcVersion: String): List<String> =
    withContext(Dispatchers.IO) {
      listForgeVersionsDetailed(mcVersion).map { it.version }
    }

  suspend fun listForgeVersionsDetailed(mcVersion: String): List<FabricLoaderVersionInfo> =
    withContext(Dispatchers.IO) {
      withTimeout(
        MAVEN_FETCH_TIMEOUT_MS,
        ForgeVersionDetailsTask(this@VersionCatalogService, mcVersion),
      )
    }

  internal suspend fun fetchForgeVersions(mcVersion: String): List<FabricLoaderVersionInfo> {
    val xml = fetchMavenMetadata(
      "https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml",
      "Forge maven metadata",
    ) ?: return emptyList()
    val versions = parseMavenMetadataVersions(xml)
    val matched = versions
      .filter { forgeVersionMatchesMc(it, mcVersion) }
      .sortedWith(ForgeVersionDescending())
    if (matched.isEmpty()) {
      FileLogger.warn("Forge: no versions match MC $mcVersion")
    } else {
      FileLogger.info("Forge: $mcVersion → ${matched.size} versions")
    }
    return matched.map { FabricLoaderVersionInfo(version = it, stable = true) }
  }

  suspend fun listLoaderVersions(loaderType: LoaderType, mcVersion: String): List<String> =
    when (loaderType) {
      // Vanilla has no loader, so nothing is fetched.
      LoaderType.VANILLA -> emptyList()
      LoaderType.FABRIC -> listFabricLoaderVersions(mcVersion)
      LoaderType.FORGE -> listForgeVersions(mcVersion)
      LoaderType.NEOFORGE -> listNeoForgeVersions(mcVersion)
    }

  /** Üç loader kataloğunu paralel yükler. */
  suspend fun listAllLoaderVersions(mcVersion: String): Map<LoaderType, List<String>> =
    coroutineScope {
      // All three lists start at once in this scope. A failure that escapes one of them cancels
      // the others and is rethrown.
      val fabric = async(block = FabricVersionListTask(this@VersionCatalogService, mcVersion))
      val forge = async(block = ForgeVersionListTask(this@VersionCatalogService, mcVersion))
      val neoForge = async(block = NeoForgeVersionListTask(this@VersionCatalogService, mcVersion))
      // Awaiting one by one does not serialize the work, because every job was already started.
      mapOf(
        LoaderType.VANILLA to emptyList(),
        LoaderType.FABRIC to fabric.await(),
        LoaderType.FORGE to forge.await(),
        LoaderType.NEOFORGE to neoForge.await(),
      )
    }

  /**
   * Unlike listFabricLoaderVersions, this keeps the stable flag and logs both empty results and
   * failures.
   */
  suspend fun listFabricLoaderVersionsDetailed(mcVersion: String): List<FabricLoaderVersionInfo> =
    fetchMetaLoaderVersions("https://meta.fabricmc.net/v2/versions/loader/$mcVersion", "Fabric", mcVersion)

  /** Fabric meta ile aynı JSON şemasını kullanan loader API'leri. */
  internal suspend fun fetchMetaLoaderVersions(
    url: String,
    label: String,
    mcVersion: String,
  ): List<FabricLoaderVersionInfo> = withContext(Dispatchers.IO) {
    runCatching {
      client.get(url).body<List<FabricLoaderEntry>>().dedupeFabricLoaderVersions().also { result ->
        if (result.isEmpty()) {
          FileLogger.warn("$label: no loader versions for $mcVersion")
        } else {
          FileLogger.info("$label: $mcVersion → ${result.size} versions")
        }
      }
    }.getOrElse { error ->
      FileLogger.warn("$label: loader list failed for $mcVersion", error)
      emptyList()
    }
  }

  /**
   * Each entry is reduced to (loader version, stable) before merging.
   */
  private fun List<FabricLoaderEntry>.dedupeFabricLoaderVersions(): List<FabricLoaderVersionInfo> =
    map { it.loader.version to it.loader.stable }
      .dedupeLoaderVersionInfos()

  /**
   * A version is stable if any of its entries is. For example, ("0.15.0", false) and ("0.15.0",
   * true) become one entry with stable = true.
   */
  private fun List<Pair<String, Boolean>>.dedupeLoaderVersionInfos(): List<FabricLoaderVersionInfo> =
    groupBy { it.first }
      .map { (version, entries) ->
        FabricLoaderVersionInfo(
          version = version,
          stable = entries.any { it.second },
        )
      }
      .sortedWith(FabricLoaderVersionDescending())

  private fun parseMavenMetadataVersions(xml: String): List<String> {
    val pattern = Regex("<version>([^<]+)</version>")
    // Every <version> element anywhere in the XML is taken. distinct keeps the first occurrence of
    // each value.
    return pattern.findAll(xml).mapTo(mutableListOf()) { it.groupValues[1] }.distinct()
  }

  /** Sürüm, MC öneki ile başlıyorsa eşleşir; önek yoksa MC sürümünü içermesi yeterlidir. */
  internal fun versionMatchesMc(version: String, mcVersion: String): Boolean {
    // A one-part mcVersion such as "21" has no prefix, so a plain substring check is used instead.
    // Otherwise the dot after the prefix stops "1.21.1" (prefix "21.1") from matching "21.10.3",
    // while "21.1.77" matches.
    val prefix = neoForgeMcPrefix(mcVersion) ?: return version.contains(mcVersion)
    return version.startsWith("$prefix.") || version == prefix
  }

  internal fun neoForgeMcPrefix(mcVersion: String): String? {
    val parts = mcVersion.split('.')
    if (parts.size < 2) return null
    return when {
      // 1.x.y → x.y
      parts[0] == "1" && parts.size >= 3 -> "${parts[1]}.${parts[2]}"
      parts[0] == "1" -> "${parts[1]}.0"
      // 1 ile başlamayan sürümler: ilk iki parça
      parts.size >= 3 -> "${parts[0]}.${parts[1]}"
      else -> parts.joinToString(".")
    }
  }

  /** Maven metadata'yı önce Ktor ile (45 sn zaman aşımı), olmazsa engelleyici HTTP ile çeker. */
  private suspend fun fetchMavenMetadata(url: String, label: String): String? =
    runCatching {
      // runCatching also catches the timeout, so a slow Ktor request moves on to the blocking
      // fallback. null is returned only when both attempts fail.
      withTimeout(45_000) {
        client.get(url).bodyAsText()
      }
    }.getOrElse { err ->
      FileLogger.warn("$label: Ktor failed", err)
      runCatching {
        BlockingMetaHttp.getTextBlocking(url, 60_000)
      }.getOrElse { e2 ->
        FileLogger.warn("$label: HttpURLConnection failed", e2)
        null
      }
    }

  /**
   * A separator is required, so "1.20.1" matches "1.20.1-47.2.0" but not "1.20.10-…".
   */
  internal fun forgeVersionMatchesMc(forgeVersion: String, mcVersion: String): Boolean =
    forgeVersion == mcVersion ||
      forgeVersion.startsWith("$mcVersion-") ||
      forgeVersion.startsWith("${mcVersion}_")

  private companion object {
    // Outer limit for each Forge or NeoForge detailed lookup, download and parsing included.
    const val MAVEN_FETCH_TIMEOUT_MS = 60_000L
  }
}
