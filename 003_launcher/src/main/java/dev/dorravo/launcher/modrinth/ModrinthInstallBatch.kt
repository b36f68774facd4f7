/*
 * Pairs one primary install result with its dependencies; all lists the dependencies first.
 */
package dev.dorravo.launcher.modrinth

data class ModrinthInstallBatch(
    val primary: ModrinthInstallResult,
    val dependencies: List<ModrinthInstallResult>,
) {
    val all: List<ModrinthInstallResult> get() = dependencies + primary
}
