/*
 * Turns a modpack archive into a launcher instance. importModpack reads the manifest, creates a
 * folder named from the pack, fills it from the archive, downloads the listed files, and then
 * registers the instance. It does all of this on the IO dispatcher and reports progress through
 * the callback. extractOverrides is a static helper that copies every file under the archive's
 * overrides/ folder into a target folder.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.instance.InstanceStore
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.nameWithoutExtension

class ModpackImporter(
    private val repository: Downloader,
    private val instanceManager: InstanceStore
) {
    /**
     * onProgress is called inside withContext, so it runs on an IO-dispatcher thread, not the
     * caller's thread.
     */
    suspend fun importModpack(path: Path, onProgress: (String) -> Unit): LauncherInstance = withContext(Dispatchers.IO) {
        val manifest = MrpackReader2.readManifest(path)
        onProgress("Подготовка «${manifest.name}»…")
        // Folder name from the pack name; falls back to the raw name when nothing ASCII is left
        val slug = manifest.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { Path.of(manifest.name).nameWithoutExtension }
        val instancePath = LauncherPaths.instancesDir().resolve(slug).also(Files::createDirectories)
        MrpackReader.unpack(path, instancePath)
        extractOverrides(path, instancePath)
        // Only an env value of exactly "unsupported" for "client" drops a file. A null env, or one
        // with no client key, keeps it.
        val tasks = manifest.files.filterNot { it.env?.get("client") == "unsupported" }.mapNotNull { file ->
            val url = file.downloads.firstOrNull() ?: return@mapNotNull null
            // A manifest path such as "../x.jar" normalizes outside the instance folder, so it is
            // skipped.
            if (!instancePath.resolve(file.path).normalize().startsWith(instancePath.normalize())) return@mapNotNull null
            DownloadTask(file.path, url, instancePath.resolve(file.path), file.hashes["sha1"], file.hashes["sha512"])
        }
        onProgress("Загрузка ${tasks.size} файлов…")
        repository.downloadAll(tasks)
        val deps = manifest.dependencies
        // Fabric is assumed when neither NeoForge nor Forge is listed
        val (loaderType, loaderVersion) = when {
            "neoforge" in deps -> LoaderType.NEOFORGE to deps["neoforge"]
            "forge" in deps -> LoaderType.FORGE to deps["forge"]
            else -> LoaderType.FABRIC to deps["fabric-loader"]
        }
        // When deps has no "minecraft" key, the version falls back to manifest.versionId. The
        // instance id is the same as the folder slug.
        LauncherInstance(slug, manifest.name, deps["minecraft"] ?: manifest.versionId, loaderVersion, loaderType, instancePath.toString(), null, null)
            .also { instanceManager.upsert(it) }
    }

    companion object {
        @JvmStatic
        fun extractOverrides(path: Path, target: Path) {
            ZipFile(path.toFile()).use { zip ->
                zip.entries().asSequence()
                    .filter {
                        !it.isDirectory &&
                                it.name.startsWith("overrides/")
                    }
                    .forEach {
                        // For example, "overrides/config/a.toml" is written to
                        // target/config/a.toml.
                        val output = target.resolve(it.name.removePrefix("overrides/"))
                        if (!output.normalize().startsWith(target.normalize())) return@forEach
                        output.parent?.let(Files::createDirectories)
                        zip.getInputStream(it)
                            .use { input -> output.toFile().outputStream().use(input::copyTo) }
                    }
            }
        }
    }
}
