/*
 * Enumerates account kinds; kotlinx serialization writes each constant by name, so renaming one
 * changes its serialized form.
 */
package dev.dorravo.launcher.auth

import kotlinx.serialization.Serializable

@Serializable
enum class AccountType {
    MICROSOFT,
    OFFLINE,
    HORIZON,
}
