/*
 * Holds a username and password as one kotlinx-serializable value.
 */
package dev.dorravo.launcher.telegram

import kotlinx.serialization.Serializable

@Serializable
data class LinkCodeRequest(
    val username: String,
    val password: String
)
