/*
 * Looks up each slug through Modrinth search and stores the matching project in the shared map.
 * The searches run concurrently inside coroutineScope, limited by a five-permit semaphore, and the
 * call returns only after every search has finished. The result holds one entry per slug in input
 * order: Unit when a project was stored and null otherwise.
 */
package dev.dorravo.launcher.instance

import dev.dorravo.launcher.modrinth.ModrinthApi
import dev.dorravo.launcher.modrinth.ModrinthProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.ConcurrentHashMap

internal class ProjectBatchLoader(
  private val slugs: List<String>,
  private val api: ModrinthApi,
  private val projects: ConcurrentHashMap<String, ModrinthProject>,
) : suspend (CoroutineScope) -> List<Unit?> {

  override suspend fun invoke(scope: CoroutineScope): List<Unit?> = coroutineScope {
    // At most five searches run at the same time
    val semaphore = Semaphore(5)
    slugs.map { slug ->
      async {
        semaphore.withPermit {
          // A failed search counts as no hits, so an error gives null for that slug instead of
          // cancelling the other searches.
          val hits = runCatching { ModrinthApi.searchMods(api, slug).hits }.getOrDefault(emptyList())
          // Both slugs are normalized before comparing, so only a hit that matches the requested
          // slug counts, not simply the first result.
          val hit = hits.firstOrNull { ModpackDependencyResolver.normalizeSlug(it.slug) == ModpackDependencyResolver.normalizeSlug(slug) }
          if (hit != null) {
            // The key is the slug as requested, not the hit's slug; a missing project type
            // defaults to mod.
            projects[slug] = ModrinthProject(hit.project_id, hit.slug, hit.title, hit.projectType ?: "mod", hit.iconUrl, hit.description)
            Unit
          } else {
            null
          }
        }
      }
    }.awaitAll()
  }
}
