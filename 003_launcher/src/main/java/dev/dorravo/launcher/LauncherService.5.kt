package dev.dorravo.launcher

import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.StorageConfig
import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.install.ModpackInstaller
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaDiscovery
import dev.dorravo.launcher.java.JavaDiscoverySource
import dev.dorravo.launcher.java.JavaDownloader
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.java.JavaMajorStatus
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.java.MinecraftJavaRequirements
import dev.dorravo.launcher.paths.LauncherPaths
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// Java discovery, selection and installation, plus the storage path and game directory settings.
class LauncherService {

  private val instanceManager: InstanceRegistry
  private val _config: MutableStateFlow<LauncherConfig>
  private var engine: FileDownloader? = null
  private lateinit var install: ModpackInstaller
  internal val javaDiscoveryCache = AtomicReference<List<JavaInstallation>>(emptyList())

  suspend fun findJavaForMajor(major: Int): JavaInstallation? = withContext(Dispatchers.IO) {
    resolveJavaForMajor(major)?.let { return@withContext it }
    val discovered = JavaDiscovery.discoverUntilMajor(
      major,
      _config.value.java,
      LauncherPaths.javaDir,
    )
    javaDiscoveryCache.set(
      JavaDiscovery.mergeInstallations(javaDiscoveryCache.get(), discovered)
    )
    resolveJavaForMajor(major)
  }

  fun resolveJavaForTooling(config: LauncherConfig = _config.value): JavaInstallation? =
    JavaRuntimeResolver.resolveForTooling(
      config.java,
      availableJavaInstallations(),
    )

  fun listJavaMajorStatuses(discovered: List<JavaInstallation>? = null): List<JavaMajorStatus> {
    val list = discovered ?: availableJavaInstallations()
    val cfg = _config.value
    val required = JavaRuntimeResolver.requiredMajorsForInstances(instanceManager.currentInstances)
    return MinecraftJavaRequirements.KNOWN_MAJORS.map { major ->
      JavaMajorStatus(
        major = major,
        resolved = JavaRuntimeResolver.resolveForMajor(major, cfg.java, list),
        downloadAvailable = MinecraftJavaRequirements.hasDownloadPackage(major),
        requiredByInstance = major in required,
      )
    }
  }

  fun resolveJava(config: LauncherConfig = _config.value): JavaInstallation? {
    // Fast path without heavy discovery.
    resolveJavaQuick(config)?.let { return it }
    for (major in intArrayOf(25, 21, 17)) {
      JavaRuntimeResolver.resolveForMajor(major, config.java, availableJavaInstallations())?.let { return it }
    }
    return availableJavaInstallations()
      .minWithOrNull(JavaDiscoverySource.compareInstallations())
  }

  /** Quick Java resolution: configured paths and the launcher's Java directory only. */
  fun resolveJavaQuick(config: LauncherConfig = _config.value): JavaInstallation? =
    JavaDiscovery.discoverConfigured(config.java, LauncherPaths.javaDir).firstOrNull()

  suspend fun downloadManagedJava(major: Int, installDir: Path? = null): JavaInstallation {
    return runBusy("Скачивание Java $major…") {
      downloadManagedJavaInternal(major, installDir)
    }
  }

  private suspend fun downloadManagedJavaInternal(
    major: Int,
    installDir: Path? = null,
  ): JavaInstallation {
    val targetDir = installDir?.resolve("jre-$major") ?: LauncherPaths.getJreDir(major)
    val install = JavaDownloader.downloadAndInstall(
      engine(),
      major,
      targetDir,
      { msg -> onInstallStatus(msg) },
    )
    val cfg = _config.value
    val managed = cfg.java.managedMajors.toMutableSet().apply { add(major) }
    saveConfig(
      cfg.copy(
        java = cfg.java.copy(
          useManaged = true,
          managedMajors = managed.toList(),
        )
      )
    )
    onInstallStatus("Java $major установлена")
    // Add to cache instead of full re-discovery.
    JavaDiscovery.invalidateCache()
    javaDiscoveryCache.set(
      JavaDiscovery.mergeInstallations(javaDiscoveryCache.get(), listOf(install))
    )
    return install
  }

  suspend fun ensureJavaForInstance(instance: LauncherInstance) {
    withContext(Dispatchers.IO, EnsureJavaTask(instance, this))
  }

  fun javaSourceLabel(install: JavaInstallation): String =
    JavaDiscoverySource.labelFor(install.source)

  fun setJavaPathOverride(major: Int, path: String?) {
    val cfg = _config.value
    val overrides = cfg.java.pathOverrides.toMutableMap()
    if (path.isNullOrBlank()) {
      overrides.remove(major.toString())
    } else {
      overrides[major.toString()] = path
    }
    saveConfig(cfg.copy(java = cfg.java.copy(pathOverrides = overrides)))
    JavaDiscovery.invalidateCache()
    javaDiscoveryCache.set(emptyList())
    refreshJavaDiscoveryCache()
  }

  /** Use a user-picked Java root. */
  fun useExistingJava(javaHome: Path, major: Int? = null): JavaInstallation {
    val installation = JavaDiscovery.probeJavaHome(javaHome)
      ?: error("В выбранной папке не найдена Java")
    val targetMajor = major ?: installation.majorVersion
    if (installation.majorVersion != targetMajor) {
      require(false) {
        "Ожидалась Java $targetMajor, найдена ${installation.majorVersion}"
      }
    }
    setJavaPathOverride(targetMajor, installation.path.toString())
    return installation
  }

  fun setMinecraftMetaDir(path: Path?) {
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          minecraftMetaDir = path?.toString(),
        )
      )
    )
  }

  fun setJavaInstallDir(path: Path?) {
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          javaInstallDir = path?.toString(),
        )
      )
    )
  }

  fun setLauncherDataDir(path: Path?) {
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          launcherDataDir = path?.toString(),
        )
      )
    )
  }

  fun setGameInstallDir(path: Path?) {
    val hasDefault = instanceManager.currentInstances.any { it.id == "default" }
    require(!hasDefault) {
      "Папку игры можно менять до установки сборок"
    }
    // Changing the game directory also resets the meta and Java directories to their defaults.
    saveConfig(
      _config.value.copy(
        storage = _config.value.storage.copy(
          gameInstallDir = path?.toAbsolutePath()?.normalize()?.toString(),
          minecraftMetaDir = null,
          javaInstallDir = null,
        )
      )
    )
    instanceManager.loadIndex()
    refreshReadiness()
  }

  fun currentGameInstallDir(): Path = LauncherPaths.getGameDir()

  fun currentMetaDir(): Path = LauncherPaths.getMinecraftMetaDir()

  fun defaultMetaDir(): Path = LauncherPaths.getGameDir().resolve("meta")

  fun defaultJavaInstallDir(): Path = LauncherPaths.getGameDir().resolve("java")

  fun isInstanceRuntimeReady(instance: LauncherInstance): Boolean = install.isInstalled(instance)

  companion object

}
