package packs

import androidx.compose.runtime.mutableStateOf
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.modrinth.ModrinthProjectHit
import dev.dorravo.launcher.ui.screens.ModrinthSearchPageLoad
import dev.dorravo.launcher.ui.screens.ModrinthSort
import dev.dorravo.launcher.ui.screens.searchModrinthFirstPage
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll

/**
 * The browse screen's state (ModrinthBrowseScreen) against the Modrinth stand-in (stubs/routes_content.py),
 * which answers searches from its few projects by query, `versions:` and `categories:` facets.
 */
class ModrinthBrowseStateTest {

    companion object {
        @JvmStatic
        @BeforeAll
        fun tempHome() {
            // Данные лаунчера — во временном домашнем каталоге, не в настоящем.
            System.setProperty("user.home", Files.createTempDirectory("hf-packs-home").toString())
        }
    }

    private val service by lazy { LauncherService() }
    private val fabric120 = LauncherInstance(
        id = "browse", name = "Browse", mcVersion = "1.20.1", loaderVersion = "0.15.11",
        loaderType = LoaderType.FABRIC, gameDir = Files.createTempDirectory("hf-packs-game").toString(),
    )

    /**
     * Mirrors the screen's state holders: the active search key, the shown hits, the total, the
     * offset of the next page, and whether a further page is loading.
     */
    private class BrowseState {
        val active = mutableStateOf<Triple<String, ContentCategory, ModrinthSort>?>(null)
        val results = mutableStateOf<List<ModrinthProjectHit>>(emptyList())
        val total = mutableStateOf(0)
        val next = mutableStateOf(0)
        val loadingMore = mutableStateOf(false)
    }

    private fun search(state: BrowseState, query: String, instance: LauncherInstance = fabric120) = runBlocking {
        searchModrinthFirstPage(
            Triple(query, ContentCategory.MODS, ModrinthSort.RELEVANCE), service, instance,
            state.active, state.results, state.total, state.next, state.loadingMore,
        )
    }

    @Test
    fun searchSendsQueryVersionAndLoaderAndLoadMoreAppends() = runBlocking {
        val state = BrowseState()
        search(state, "fancy")
        assertEquals(listOf("FancyMd01"), state.results.value.map { it.project_id })
        // After the first page the next offset is 20, even though only one project matched.
        assertEquals(20, state.next.value)
        assertFalse(state.loadingMore.value)

        // The same query for another game version or loader finds nothing: both filters reach the API.
        val other = BrowseState()
        search(other, "fancy", fabric120.copy(mcVersion = "1.19.2"))
        assertEquals(emptyList(), other.results.value)
        search(other, "fancy", fabric120.copy(loaderType = LoaderType.FORGE))
        assertEquals(emptyList(), other.results.value)

        // A further page is appended to what is shown, without repeating a project.
        val key = Triple("", ContentCategory.MODS, ModrinthSort.RELEVANCE)
        // The page loader applies a page only while its key is still the active one; loadingMore
        // is set as the screen sets it before loading.
        state.active.value = key
        state.loadingMore.value = true
        // This page starts at offset 0 again and so repeats FancyMd01, which stays in the list
        // once; only CoreLib01 is added.
        ModrinthSearchPageLoad(
            key, service, fabric120, "fabric", 0, state.active, state.results, state.total, state.next, state.loadingMore,
        ).invoke(this)
        assertEquals(listOf("FancyMd01", "CoreLib01"), state.results.value.map { it.project_id })
        assertFalse(state.loadingMore.value)
    }

    @Test
    fun emptyQueryListsThePopularModsForTheInstance() {
        val state = BrowseState()
        search(state, "")
        // Every mod for 1.20.1 + Fabric, and no modpack: the empty query is sent as it is, with the filters.
        assertEquals(setOf("CoreLib01", "FancyMd01"), state.results.value.map { it.project_id }.toSet())
        assertEquals(2, state.total.value)
    }

    @Test
    fun aPageThatArrivesAfterTheFilterChangedIsDropped() = runBlocking {
        val state = BrowseState()
        val stale = Triple("fancy", ContentCategory.MODS, ModrinthSort.RELEVANCE)
        // The active key has moved to "core", so a page loaded for "fancy" is stale.
        state.active.value = Triple("core", ContentCategory.MODS, ModrinthSort.RELEVANCE)
        state.loadingMore.value = true
        ModrinthSearchPageLoad(
            stale, service, fabric120, "fabric", 0, state.active, state.results, state.total, state.next, state.loadingMore,
        ).invoke(this)
        // Nothing from the stale page is applied: no results, and the next offset is unchanged.
        assertEquals(emptyList(), state.results.value)
        assertEquals(0, state.next.value)
        // The newer request still owns the spinner.
        assertEquals(true, state.loadingMore.value)
    }
}
