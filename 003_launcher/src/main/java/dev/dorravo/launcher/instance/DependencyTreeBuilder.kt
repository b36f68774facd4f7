package dev.dorravo.launcher.instance

/**
 * Builds a dependency graph out of an [InstanceContentSummary]. Nodes are either an
 * **installed mod file** (id `file:<relativePath>`) or a **missing** requirement
 * (id `missing:<projectId or modId or labelLowercase>`). Edges follow each file's
 * non-embedded [ModDependencyLink] declarations.
 *
 * When [focusFilePath] is non-null, the tree is filtered to only the nodes and edges
 * reachable from that file — i.e. the subgraph rooted at the focused file. When `null`,
 * the full tree is returned.
 *
 * @param focusFilePath Relative path of the mod to focus on, or `null` for the full tree.
 */
object DependencyTreeBuilder {

    fun buildTree(summary: InstanceContentSummary, focusFilePath: String?): DependencyTree {
        val modFiles = summary.entries
            .filter { it.category == ContentCategory.MODS }
        val fileByRelativePath = modFiles.associateBy { it.relativePath }

        val nodes = LinkedHashMap<String, DependencyTreeNode>()
        // A set, so a dependency declared twice with the same kind yields one edge, and insertion
        // order is kept.
        val edges = LinkedHashSet<DependencyTreeEdge>()

        for (mod in modFiles) {
            val sourceId = registerNode(nodes, mod)
            val declared = mod.dependencies.filter { it.kind != ModDependencyKind.EMBEDDED }
            for (dep in declared) {
                // A link to a path that is not among the mod entries counts as missing.
                val linked = dep.linkedRelativePath?.let { fileByRelativePath[it] }
                // A dependency linked back to the file itself adds no edge.
                if (linked?.relativePath == mod.relativePath) continue

                val targetId = if (linked != null) {
                    registerNode(nodes, linked)
                } else {
                    // Precedence is projectId, then modId, then lowercased label, so files
                    // requiring the same absent project share one node.
                    val fallbackId = "missing:" + (dep.projectId
                        ?: dep.modId
                        ?: dep.label.lowercase())
                    nodes.putIfAbsent(
                        fallbackId,
                        DependencyTreeNode(
                            id = fallbackId,
                            label = dep.label,
                            missing = true,
                            description = dep.description,
                            version = dep.versionRequirement,
                        ),
                    )
                    // Attach the icon URL to the missing node if the dependency has one
                    dep.iconUrl?.let { url ->
                        nodes[fallbackId] = nodes[fallbackId]!!.withIconUrl(url)
                    }
                    fallbackId
                }
                edges.add(DependencyTreeEdge(from = sourceId, to = targetId, kind = dep.kind))
            }
        }

        if (focusFilePath == null) {
            // Return the full tree.
            return DependencyTree(nodes.values.toList(), edges.toList())
        }

        // Filter to only the subgraph reachable from the focused file's node.
        val rootId = "file:$focusFilePath"
        // Matches only when focusFilePath equals a mod entry's relativePath exactly.
        if (rootId !in nodes) {
            // Focused file not found — return empty tree.
            return DependencyTree(emptyList(), emptyList())
        }

        // Breadth-first walk: reachable.add returns false for ids already seen, so cycles
        // terminate.
        val reachable = mutableSetOf<String>(rootId)
        val queue = ArrayDeque<String>()
        queue.add(rootId)
        while (queue.isNotEmpty()) {
            val nodeId = queue.removeFirst()
            // Follow edges where this node is the source (dependency direction).
            for (edge in edges) {
                if (edge.from == nodeId && reachable.add(edge.to)) {
                    queue.add(edge.to)
                }
            }
        }

        // Filtering the map's values keeps registration order.
        val filteredNodes = nodes.values.filter { it.id in reachable }
        val filteredEdges = edges.filter { it.from in reachable && it.to in reachable }
        return DependencyTree(filteredNodes, filteredEdges)
    }

    private fun registerNode(
        nodes: LinkedHashMap<String, DependencyTreeNode>,
        file: InstanceContentEntry,
    ): String {
        // The file: and missing: prefixes keep the two kinds of node from colliding.
        val id = "file:${file.relativePath}"
        // The label falls back from the Modrinth title to the Fabric name, then to the file name
        // without its disabled suffix and last extension.
        val label = file.modrinth?.title
            ?: file.fabricModName
            ?: DisabledFiles.stripDisabledSuffix(file.name).substringBeforeLast('.')
        // The first registration wins; later calls for the same file only return the id.
        nodes.putIfAbsent(
            id,
            DependencyTreeNode(
                id = id,
                label = label,
                relativePath = file.relativePath,
                enabled = file.enabled,
                missing = false,
                description = file.description,
                iconUrl = file.modrinth?.iconUrl,
                version = file.version,
            ),
        )
        return id
    }
}
