/*
 * Exercises FileDownloader's hash checks against a local HttpServer that serves a fixed payload at
 * /lib.jar. A matching SHA-1 keeps the file. A mismatch throws and must leave neither the target
 * nor its .part file behind. A task that requires a hash but carries none is rejected with
 * IllegalArgumentException, and nothing is written.
 */
package dev.dorravo.launcher.foundation

import com.sun.net.httpserver.HttpServer
import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.FileDownloader
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FileDownloaderTest {
    private val payload = "library bytes".toByteArray()
    /**
     * Port 0 lets the OS choose a free port, which is read back into url; each test instance
     * starts its own server and stops it afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/lib.jar") { ex ->
            ex.sendResponseHeaders(200, payload.size.toLong())
            ex.responseBody.use { it.write(payload) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/lib.jar"

    @AfterTest
    fun stop() = server.stop(0)

    /**
     * Expected hashes go through the same toHex the downloader exposes, so a matching case
     * compares identical text.
     */
    private fun sha1(bytes: ByteArray) = FileDownloader.toHex(MessageDigest.getInstance("SHA-1").digest(bytes))

    @Test
    fun downloadWithMatchingHashIsKept() = runBlocking {
        val dest = Files.createTempDirectory("hf-dl").resolve("lib.jar")
        FileDownloader().downloadFile(DownloadTask("lib", url, dest, expectedSha1 = sha1(payload)))
        assertTrue(payload.contentEquals(Files.readAllBytes(dest)))
    }

    @Test
    fun downloadWhoseHashDoesNotMatchIsRefused() = runBlocking {
        val dest = Files.createTempDirectory("hf-dl").resolve("lib.jar")
        val error = assertFailsWith<Exception> {
            FileDownloader().downloadFile(DownloadTask("lib", url, dest, expectedSha1 = sha1("other".toByteArray())))
        }
        assertTrue(error.message!!.contains("Hash mismatch"))
        assertFalse(Files.exists(dest))
        assertFalse(Files.exists(dest.resolveSibling("lib.jar.part")))
    }

    @Test
    fun taskThatRequiresAHashIsRefusedWithoutOne() = runBlocking {
        val dest = Files.createTempDirectory("hf-dl").resolve("lib.jar")
        assertFailsWith<IllegalArgumentException> {
            FileDownloader().downloadFile(DownloadTask("lib", url, dest, requireHash = true))
        }
        assertEquals(false, Files.exists(dest))
    }
}
