/*
 * GETs /api/launcher/news under the website URL after trimming trailing slashes, and decodes the
 * body as LauncherNewsResponse.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class LauncherNewsClient(
    private val websiteUrl: String,
    private val client: HttpClient = ApiClient.getClient(),
) {
    suspend fun fetch(): LauncherNewsResponse =
        client.get(websiteUrl.trimEnd('/') + "/api/launcher/news").body()
}
