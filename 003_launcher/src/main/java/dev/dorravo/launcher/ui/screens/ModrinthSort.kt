/*
 * Maps each search sort choice to the value of the Modrinth API's index parameter.
 */
package dev.dorravo.launcher.ui.screens

internal enum class ModrinthSort(val apiIndex: String) {
    RELEVANCE("relevance"),
    DOWNLOADS("downloads"),
    UPDATED("updated"),
}
