package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/** A skin the player submitted, with its review status and like/use counts. */
@Serializable
data class MySkinSubmission(
    val id: String,
    val name: String,
    val model: String = "classic",
    val url: String,
    val status: String = "pending",
    val rejectReason: String? = null,
    val likes: Int = 0,
    val uses: Int = 0,
    val createdAt: Long = 0,
)
