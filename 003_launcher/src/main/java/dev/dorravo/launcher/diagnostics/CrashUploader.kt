/*
 * Uploads crash bundle zips to the diagnostics endpoint as a hand-built multipart POST,
 * authenticated by a bearer token or by an HMAC signature. Both public entry points launch on an
 * IO scope and share one mutex, so a single upload and a sweep of pending bundles never run at the
 * same time. Each upload reads the zip and its meta file and posts them. On success, or on a
 * permanent client error, the zip moves into the crash bundle directory and the meta file is
 * deleted; otherwise both stay in place for a later sweep.
 */
package dev.dorravo.launcher.diagnostics

import dev.dorravo.launcher.diagnostics.CrashBundler.Bundle as CrashBundle
import dev.dorravo.launcher.http.ApiClient
import dev.dorravo.launcher.logging.FileLogger
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object CrashUploader {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later uploads can still
     * start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The callback runs on an IO dispatcher thread, not the caller's. It receives the report id, 0
     * when the server returned none, or null on any failure or when no secret is available.
     */
    fun upload(bundle: CrashBundle, callback: (Int?) -> Unit) {
        scope.launch {
            val result = mutex.withLock { uploadFile(bundle.zip) }
            callback(result)
        }
    }

    fun uploadPending() {
        scope.launch {
            mutex.withLock {
                if (!Files.exists(CrashBundler.pendingBundleDir())) return@withLock
                // A listing error is treated as an empty directory rather than failing the sweep.
                val zips = runCatching {
                    CrashBundler.pendingBundleDir().listDirectoryEntries("*.zip")
                }.getOrDefault(emptyList()).sortedWith(FileNameComparator())
                for (zip in zips) {
                    // The sweep stops at the first failed upload, and the remaining zips wait for
                    // the next call.
                    uploadFile(zip) ?: return@withLock
                }
            }
        }
    }

    private suspend fun uploadFile(crashZip: Path): Int? {
        return runCatching {
            val metaFile = CrashBundler.metaFileFor(crashZip)
            val metaJson = if (metaFile.exists()) Files.readString(metaFile) else "{}"
            val account = CrashReportConfig.accountProvider()
            // A token counts only when it is exactly 64 lowercase hex characters. Anything else
            // falls back to the ingest secret, and the request is then signed instead of sent with
            // a bearer header.
            val cabinetToken = account?.cabinetToken?.takeIf { Regex("[a-f0-9]{64}").matches(it) }
            val ingestSecret = cabinetToken ?: CrashReportConfig.readIngestSecret()
            // Returning null here leaves the zip and meta file untouched for a retry.
            if (ingestSecret.isNullOrBlank()) return@runCatching null

            // The boundary is built from two nonces, which makes it unlikely to appear inside the
            // meta JSON or the zip bytes.
            val boundary = "hfcrash${CrashReportConfig.createNonce()}${CrashReportConfig.createNonce()}"
            val metaPart = metaJson
            val zipBytes = Files.readAllBytes(crashZip)
            val zipName = crashZip.name

            // The initial capacity reserves 1024 bytes beyond the zip for the part headers and the
            // meta JSON.
            val body = ByteArrayOutputStream(zipBytes.size + 1024).apply {
                write("--$boundary\r\nContent-Disposition: form-data; name=\"meta\"\r\nContent-Type: application/json\r\n\r\n".toByteArray(Charsets.UTF_8))
                write(metaPart.toByteArray(Charsets.UTF_8))
                write("\r\n--$boundary\r\nContent-Disposition: form-data; name=\"bundle\"; filename=\"$zipName\"\r\nContent-Type: application/zip\r\n\r\n".toByteArray(Charsets.UTF_8))
                write(zipBytes)
                write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }.toByteArray()

            val uploadUrl = CrashReportConfig.baseUrlProvider().trimEnd('/') + "/api/diagnostics/launcher-crash"
            val request = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(uploadUrl)
                contentType(ContentType.parse("multipart/form-data; boundary=$boundary"))
                if (cabinetToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $cabinetToken")
                } else {
                    // Without a cabinet token the request is signed with an HMAC over timestamp, nonce and body hash
                    val timestamp = System.currentTimeMillis().toString()
                    val nonce = CrashReportConfig.createNonce()
                    header("X-Hf-Timestamp", timestamp)
                    header("X-Hf-Nonce", nonce)
                    // The signature covers these exact body bytes, so the same array must be
                    // passed to setBody unchanged.
                    val bodyHash = MessageDigest.getInstance("SHA-256").digest(body).toHex()
                    val mac = Mac.getInstance("HmacSHA256")
                    mac.init(SecretKeySpec(ingestSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                    // The signed payload is the timestamp, a newline, the nonce, a newline and the
                    // 64-character hex hash of the body.
                    val payload = "$timestamp\n$nonce\n$bodyHash".toByteArray(Charsets.UTF_8)
                    val signature = mac.doFinal(payload).toHex()
                    header("X-Hf-Signature", signature)
                }
                setBody(body)
            }

            val client = ApiClient.getClient()
            val response = client.request(request)

            if (!response.status.isSuccess()) {
                val status = response.status.value
                FileLogger.error("Crash bundle upload HTTP $status")
                // Here 4xx statuses other than 401 and 429 are treated as permanent, and the zip
                // is moved out so it is not retried. For example, 413 moves the file, while 429,
                // 401 and any 5xx leave it for a retry.
                if (status in 400..499 && status != 401 && status != 429) {
                    Files.createDirectories(CrashBundler.crashBundleDir())
                    Files.move(crashZip, CrashBundler.crashBundleDir().resolve(zipName), StandardCopyOption.REPLACE_EXISTING)
                    Files.deleteIfExists(metaFile)
                }
                return@runCatching null
            }

            // A malformed response body or a missing numeric id yields null, but the upload still
            // counts as a success.
            val reportId = runCatching {
                val responseText = response.bodyAsText()
                val root = json.parseToJsonElement(responseText).jsonObject
                root["id"]?.jsonPrimitive?.intOrNull
            }.getOrNull()

            Files.createDirectories(CrashBundler.crashBundleDir())
            Files.move(crashZip, CrashBundler.crashBundleDir().resolve(zipName), StandardCopyOption.REPLACE_EXISTING)
            Files.deleteIfExists(metaFile)
            CrashBundler.pruneOldBundles()

            FileLogger.info("Crash bundle uploaded: $zipName -> #$reportId")
            // 0 marks an upload that succeeded without a usable id.
            reportId ?: 0
        }.getOrElse {
            // Any exception, including failures while moving files after a successful POST, ends
            // up as null.
            FileLogger.error("Crash bundle upload failed", it)
            null
        }
    }

    /**
     * Each byte is masked to 0–255 and split into nibbles. For example, byte -85 masks to 171,
     * where 171 ushr 4 = 10 gives 'a' and 171 and 15 = 11 gives 'b', producing "ab".
     */
    private fun ByteArray.toHex(): String {
        val hex = "0123456789abcdef"
        val chars = CharArray(size * 2)
        for (index in indices) {
            val value = this[index].toInt() and 0xFF
            chars[index * 2] = hex[value ushr 4]
            chars[index * 2 + 1] = hex[value and 0x0F]
        }
        return String(chars)
    }
}
