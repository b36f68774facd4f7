/*
 * Per-major Java state: resolved installation or null, download availability, instance demand.
 */
package dev.dorravo.launcher.java

data class JavaMajorStatus(
    val major: Int,
    val resolved: JavaInstallation?,
    val hasDownloadPackage: Boolean,
    val isRequiredByInstances: Boolean,
)
