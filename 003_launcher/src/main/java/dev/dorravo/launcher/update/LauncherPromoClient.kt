/*
 * Reads launcher promos from the website and reports promo clicks back to it over one HTTP client.
 * fetch returns the promo list, optionally scoped to a username or anon id, and trackClick posts a
 * click event for a single promo.
 */
package dev.dorravo.launcher.update

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class LauncherPromoClient(
    private val websiteUrl: String,
    private val client: HttpClient = ApiClient.getClient()
) {
    suspend fun fetch(username: String? = null, anon: String? = null): LauncherPromoResponse {
        val base = websiteUrl.trimEnd('/')
        return client.get("$base/api/launcher/promos") {
            // Null or blank identifiers are left out instead of being sent as empty query
            // parameters.
            if (!username.isNullOrBlank()) parameter("username", username)
            if (!anon.isNullOrBlank()) parameter("anon", anon)
        }.body()
    }

    suspend fun trackClick(promo: LauncherPromoItem) {
        // No request is sent for a promo without a positive campaign id or a non-blank subject
        // key.
        if (promo.campaignId <= 0 || promo.subjectKey.isBlank()) return
        // Click tracking is best-effort; any failure is ignored.
        runCatching {
            val base = websiteUrl.trimEnd('/')
            client.post("$base/api/ads/event") {
                contentType(ContentType.Application.Json)
                setBody(
                    AdEventBody(
                        campaignId = promo.campaignId,
                        variantId = promo.variantId,
                        channel = "launcher",
                        subjectKey = promo.subjectKey,
                        event = "click"
                    )
                )
            }
        }
    }
}
