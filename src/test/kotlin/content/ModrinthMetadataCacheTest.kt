/*
 * Checks that ModrinthMetadataCache keeps project lookups on disk and asks the API again only once
 * entries are too old. CountingApi delegates every ModrinthApi call to the real client and logs
 * each id list passed to getProjects. This lets the test count round trips across separate cache
 * objects that share one directory.
 */
package content

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthApiClient
import dev.dorravo.launcher.modrinth.ModrinthMetadataCache
import dev.dorravo.launcher.modrinth.ModrinthProject
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ModrinthMetadataCacheTest {
    @TempDir
    lateinit var tmp: Path

    private class CountingApi(private val inner: ModrinthApi) : ModrinthApi by inner {
        val requested = mutableListOf<List<String>>()
        override suspend fun getProjects(ids: List<String>): List<ModrinthProject> {
            requested += ids
            return inner.getProjects(ids)
        }
    }

    @Test
    fun `projects are served from the disk cache until it expires`() = runBlocking {
        val api = CountingApi(ModrinthApiClient())
        val fresh = ModrinthMetadataCache(api, tmp.resolve("modrinth"))

        val first = fresh.getProjects(listOf("FancyMd01", "CoreLib01"))
        // A new cache object over the same folder must answer from disk, so this lookup adds
        // nothing to requested.
        val again = ModrinthMetadataCache(api, tmp.resolve("modrinth")).getProjects(listOf("FancyMd01"))
        assertEquals(listOf("Fancy Mod"), again.map { it.title })
        assertEquals(setOf("Fancy Mod", "Core Lib"), first.map { it.title }.toSet())
        // Exactly one request so far, and it carried both ids in a single batch.
        assertEquals(listOf(listOf("FancyMd01", "CoreLib01")), api.requested)

        // With maxAgeMs at -1 the stored entry is refetched, and only the id asked for is sent.
        ModrinthMetadataCache(api, tmp.resolve("modrinth"), maxAgeMs = -1).getProjects(listOf("FancyMd01"))
        assertEquals(listOf("FancyMd01"), api.requested.last())
    }
}
