/*
 * Ranks the places Java is found, each with an id, priority and Russian label, and builds the
 * comparator that orders discovered installations.
 */
package dev.dorravo.launcher.java

/**
 * Порядок обнаружения Java — по приоритету (меньше = выше).
 */
enum class JavaDiscoverySource(
    val id: String,
    val priority: Int,
    val labelRu: String,
) {
    Configured("configured", 0, "настройки"),
    Path("path", 1, "система (PATH)"),
    Modrinth("modrinth", 2, "Modrinth"),
    CurseForge("curseforge", 3, "CurseForge"),
    TLauncher("tlauncher", 4, "TLauncher"),
    Registry("registry", 5, "реестр Windows"),
    Common("common", 6, "Program Files"),
    Prism("prism", 7, "Prism Launcher"),
    Minecraft("minecraft", 8, "Minecraft runtime"),
    Managed("managed", 9, "лаунчер"),
    ;

    companion object {
        fun fromId(id: String): JavaDiscoverySource? =
            entries.find { it.id == id }

        /**
         * Unknown ids get the generic label instead of null.
         */
        fun labelFor(id: String): String =
            fromId(id)?.labelRu ?: "система"

        /**
         * Lower priority sorts first and unknown source ids last; within one source higher majors
         * lead, e.g. Path 17, then Path 8, then Modrinth 21.
         */
        fun compareInstallations(): Comparator<JavaInstallation> =
            compareBy<JavaInstallation> { fromId(it.source)?.priority ?: Int.MAX_VALUE }
                .thenByDescending { it.majorVersion }
    }
}
