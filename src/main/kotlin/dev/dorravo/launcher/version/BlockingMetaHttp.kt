package dev.dorravo.launcher.version

import java.net.HttpURLConnection
import java.net.URI

/** Plain blocking GET, the fallback when the Ktor client fails on large metadata files. */
object BlockingMetaHttp {
    fun getTextBlocking(url: String, timeoutMs: Int): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("HTTP $code for $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
