package dev.dorravo.launcher.update

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.Serializable

/** Список сборок сервера (`GET /api/launcher/modpacks`). */
@Serializable
data class ModpackManifest(
    val packs: List<RemoteModpack> = emptyList(),
)

/** Сборка из манифеста и признак, что установленная версия устарела. */
data class ModpackUpdateInfo(
    val pack: RemoteModpack,
    val updateAvailable: Boolean,
) {
    val hasUpdate: Boolean get() = updateAvailable
}

/** Загружает манифест сборок с сайта. */
class ModpackUpdateService(
    private val websiteUrl: String,
    private val client: HttpClient = ApiClient.getClient(),
) {
    suspend fun fetchManifest(): ModpackManifest =
        client.get("${websiteUrl.trimEnd('/')}/api/launcher/modpacks").body()
}
