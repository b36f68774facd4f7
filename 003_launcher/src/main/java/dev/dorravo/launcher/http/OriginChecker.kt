package dev.dorravo.launcher.http

import java.net.URI

/**
 * Строгая проверка «тот же источник» для URL.
 *
 * Сравнение каноническое (scheme+host+port) с явным дефолтным портом,
 * без сравнения по подстроке или `startsWith`.
 */
object OriginChecker {

    /** Нормализованный источник URL: scheme, host и port. */
    private data class Origin(
        val scheme: String,
        val host: String,
        val port: Int,
    ) {
        fun baseUrl(): String = "$scheme://$host"
    }

    /**
     * `true`, если [url] указывает на тот же источник, что и [base].
     * Условия: одинаковая scheme (http/https), одинаковый host,
     * одинаковый port (после подстановки дефолтного порта).
     */
    fun isSameOrigin(url: String, base: String): Boolean {
        val urlOrigin = parseOrigin(url) ?: return false
        val baseOrigin = parseOrigin(base) ?: return false
        // Data class equality is symmetric, so argument order does not matter.
        return urlOrigin == baseOrigin
    }

    /** То же, но бросает с понятным сообщением. */
    fun requireSameOrigin(base: String, url: String, label: String) {
        // Because of that symmetry, passing base and url in either order gives the same result.
        require(isSameOrigin(base, url)) {
            "$label: ссылка $url не принадлежит ${parseOrigin(base)?.baseUrl() ?: base}"
        }
    }

    private fun parseOrigin(raw: String): Origin? {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        // Host names compare case-insensitively. Relative URLs have no host and never match.
        val host = uri.host?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        val port = uri.port.takeIf { it != -1 } ?: if (scheme == "https") 443 else 80
        return Origin(scheme, host, port)
    }
}
