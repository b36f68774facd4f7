package dev.dorravo.launcher.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.profile.LauncherApiClient
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remote skins cached both in memory, decoded, and on disk, so they survive restarts.
 */
object SkinImageCache {

    /** How many decoded entries to keep. Dropping the eldest only costs a re-read from disk. */
    private const val MEMORY_ENTRIES = 160

    /**
     * Access order is on, so even the get in peek reorders entries, which is why reads also lock.
     * Past 160 entries the least recently used one is dropped.
     */
    private val memory = object : LinkedHashMap<String, DecodedSkin>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DecodedSkin>?) = size > MEMORY_ENTRIES
    }

    private val downloader: LauncherApiClient by lazy {
        // Only the download call is used here, so the constructor arguments stay empty.
        LauncherApiClient(websiteUrl = "", liteToken = "")
    }

    /** Decoded already, nullable: for drawing opportunistically without starting a download. */
    fun peek(url: String): DecodedSkin? = synchronized(memory) { memory[url] }

    /** Memory first, then the disk cache, then the network; null when nothing loads or decodes. */
    suspend fun load(url: String): DecodedSkin? {
        peek(url)?.let { return it }
        val bytes = withContext(Dispatchers.IO) {
            // If the data directory can't resolve, the skin is still downloaded, just never
            // written to disk.
            val cached = runCatching { LauncherPaths.dataDir.resolve("skins").resolve("${key(url)}.png") }.getOrNull()
            cached?.takeIf { Files.isRegularFile(it) }?.let { runCatching { Files.readAllBytes(it) }.getOrNull() }
                ?: runCatching { downloader.fetchBytes(url) }.getOrNull()?.also { data ->
                    if (cached != null) runCatching {
                        // A failed directory creation or write is ignored, and the downloaded
                        // bytes are still returned.
                        Files.createDirectories(cached.parent)
                        Files.write(cached, data)
                    }
                }
        } ?: return null
        val decoded = withContext(Dispatchers.Default) { decodeSkin(bytes) } ?: return null
        synchronized(memory) { memory[url] = decoded }
        return decoded
    }

    /**
     * The SHA-1 hex digest gives a 40-character file name for any URL.
     */
    private fun key(url: String) = MessageDigest.getInstance("SHA-1")
        .digest(url.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/** Loads a remote skin into Compose state: starts from the memory cache, else null until it loads. */
@Composable
fun rememberRemoteSkin(url: String?): State<DecodedSkin?> =
    produceState(initialValue = url?.let(SkinImageCache::peek), url) {
        // The old url's skin may still be held when url changes, so it is reset to the new url's
        // cached entry or null first.
        value = url?.let(SkinImageCache::peek)
        if (url != null && value == null) value = SkinImageCache.load(url)
    }
