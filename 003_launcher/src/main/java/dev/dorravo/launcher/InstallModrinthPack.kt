/*
 * Installs or updates a Modrinth modpack instance. It checks the request, downloads the pack
 * archive to a fixed path with hash checks, and validates the archive's own manifest against the
 * chosen version. With no instance id it prepares Minecraft, installs the archive as a new
 * instance and saves it. With an id it updates that instance in place inside a begin/end instance
 * operation. Both paths then refresh content, update state and the status message.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthResolver
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.mrpack.ModpackReader
import dev.dorravo.launcher.mrpack.MrpackInstaller
import dev.dorravo.launcher.mrpack.getMinecraftVersion
import dev.dorravo.launcher.mrpack.resolveLoader

import java.nio.file.Paths

/**
 * Installs a Modrinth modpack from [project]/[detail].
 *
 * Guards: type match, supported release, not running, HTTPS, expected-hash
 * verification, and a loader/version compatibility check against the
 * downloaded archive's manifest.
 *
 * [instanceId] null -> create a new instance; non-null -> in-place update of
 * that instance after verifying it still points at this same pack/version/loader.
 */
internal class InstallModrinthPack(
    private val project: ModrinthProject,
    private val detail: ModrinthVersionDetail,
    private val instanceId: String?,
    private val service: LauncherService,
) : suspend () -> LauncherInstance {
    override suspend fun invoke(): LauncherInstance {
        // Both the project type and the version's project id must match, so a version from another
        // project cannot be installed under this one.
        require(project.projectType == "modpack" && detail.projectId == project.id) {
            service.packText("Проект и версия Modrinth не совпадают", "Modrinth project and version do not match")
        }
        require(ModrinthResolver.isSupported(detail)) {
            service.packText("Эта версия сборки Modrinth не поддерживается", "This Modrinth modpack version is unsupported")
        }
        val gameState = service.gameProcess.value
        // This check passes for a new install, when no game process is known, when the game is not
        // running, or when it runs a different instance.
        require(instanceId == null || gameState == null || !gameState.running || gameState.instanceId != instanceId) {
            service.packText("Нельзя обновить запущенную сборку", "Cannot update a running modpack")
        }

        val file = ModrinthResolver.getPrimaryFile(detail)
        require(file.url.startsWith("https://")) {
            service.packText("Для загрузки Modrinth нужен HTTPS", "Modrinth download requires HTTPS")
        }

        service.onInstallStatus(
            service.packText("Скачивание «${project.title}»…", "Downloading “${project.title}”…"),
        )
        // The file name uses the project id and version id, so downloading the same version again
        // writes to the same path.
        val downloadPath = LauncherPaths.downloadsDir
            .resolve("modrinth-${project.id}-${detail.id}.mrpack")
        val engine = service.engine()
        engine.downloadFile(
            DownloadTask(
                url = file.url,
                destination = downloadPath,
                expectedSha1 = file.hashes["sha1"],
                expectedSha512 = file.hashes["sha512"],
                id = project.title,
                requireHash = true,
            ),
        )

        // Check compatibility against the downloaded archive's manifest,
        // not the remote summary.
        val manifest = ModpackReader.readManifest(downloadPath)
        // When modrinthLoaderId() returns null, "minecraft" is looked up in detail.loaders
        // instead, so a vanilla pack must list "minecraft" as a loader to pass.
        require(
            detail.gameVersions.contains(manifest.getMinecraftVersion()) &&
                detail.loaders.contains(manifest.resolveLoader().first.modrinthLoaderId() ?: "minecraft"),
        ) {
            service.packText(
                "Архив не соответствует выбранной версии Minecraft или загрузчику",
                "Archive does not match the selected Minecraft version or loader",
            )
        }

        val instance: LauncherInstance
        if (instanceId != null) {
            val existing = service.instanceManager.findInstance(instanceId)
                ?: throw IllegalStateException(
                    service.packText("Сборка для обновления не найдена", "Modpack to update was not found"),
                )
            // The stored instance must have the same project id, Minecraft version and loader type
            // as the new manifest; only the pack contents may change.
            require(
                existing.modrinthProjectId == project.id &&
                    existing.mcVersion == manifest.getMinecraftVersion() &&
                    existing.loaderType == manifest.resolveLoader().first,
            ) {
                service.packText(
                    "Обновление несовместимо с версией Minecraft или загрузчиком сборки",
                    "Update is incompatible with the installed Minecraft version or loader",
                )
            }
            // Game state is read again here because the download above suspends, and the game may
            // have started during it.
            val running = service.gameProcess.value
            require(running == null || !running.running || running.instanceId != existing.id) {
                service.packText("Нельзя обновить запущенную сборку", "Cannot update a running modpack")
            }
            service.beginInstanceOperation(
                existing,
                service.packText("Обновление «${existing.name}»", "Updating “${existing.name}”"),
                service.packText("Загрузка файлов…", "Downloading files…"),
            )
            // The finally block ends the instance operation even if applyPackUpdate throws, so the
            // instance is not left marked as busy.
            try {
                instance = MrpackInstaller(service.engine(), service.instanceManager)
                    .applyPackUpdate(
                        currentGameDir = Paths.get(existing.gameDir),
                        newModpackFile = downloadPath,
                        modrinthVersionId = detail.id,
                        uiLang = service._config.value.ui.locale,
                        onProgress = { service.onInstallStatus(it) },
                    )
            } finally {
                service.endInstanceOperation(existing.id)
            }
        } else {
            // A new install first makes Minecraft ready without showing a ready message, then tags
            // the installed instance with the Modrinth ids before saving it.
            service.ensureMinecraftReadyInternal(showReadyMessage = false)
            instance = service.installMrpackFiles(downloadPath).copy(
                modrinthProjectId = project.id,
                modrinthVersionId = detail.id,
            )
            service.instanceManager.saveInstance(instance)
        }

        service.content.invalidate(instance.id)
        service.catalog.recomputeModpackUpdates()
        // The instance is removed from the pending-update map because it now holds the version
        // just installed.
        service._modrinthPackUpdates.value = service._modrinthPackUpdates.value - instance.id
        // The last-used instance is changed only for new installs; an update leaves the current
        // selection as it is.
        if (instanceId == null) service.saveConfig(service._config.value.copy(lastInstanceId = instance.id))
        service._statusMessage.value = service.packText("«${instance.name}» установлена", "“${instance.name}” installed")
        return instance
    }
}
