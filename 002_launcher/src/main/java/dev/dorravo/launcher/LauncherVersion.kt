/*
 * Holds the launcher's version as a compile-time string constant.
 */
package dev.dorravo.launcher

object LauncherVersion {
    const val VERSION = "2.1.0"
}
