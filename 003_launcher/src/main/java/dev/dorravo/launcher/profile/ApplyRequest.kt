/*
 * Pairs a source string with an id as a serializable value, visible only inside this module.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

@Serializable
internal data class ApplyRequest(val source: String, val id: String)
