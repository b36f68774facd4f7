/*
 * Declares the serializable shapes of the skin catalog, community gallery, like and submission
 * responses, plus two enums whose string values go into request parameters. Fields with defaults
 * may be absent from a response, while fields without one must be present for decoding to succeed.
 */
package dev.dorravo.launcher.profile

import kotlinx.serialization.Serializable

/** Порядок сортировки общей галереи; [queryValue] уходит в параметр `sort`. */
enum class SkinSort(val queryValue: String) {
    NEWEST("new"),
    POPULAR("popular"),
}

/** Откуда применяется скин: [skinId] — значение поля `source` запроса. */
enum class SkinRef(val skinId: String) {
    CATALOG("catalog"),
    COMMUNITY("community"),
}

/**
 * Only id, name and textureUrl lack defaults; an entry without an explicit model reads as
 * "classic".
 */
@Serializable
data class CatalogSkin(
    val id: String,
    val name: String,
    val category: String = "",
    val model: String = "classic",
    val textureUrl: String,
    val previewUrl: String? = null,
)

@Serializable
data class SkinCatalog(
    val categories: List<String> = emptyList(),
    val skins: List<CatalogSkin> = emptyList(),
)

@Serializable
data class CommunitySkin(
    val id: String,
    val name: String,
    val author: String = "",
    val model: String = "classic",
    val url: String,
    val likes: Int = 0,
    val uses: Int = 0,
    val likedByMe: Boolean = false,
    val createdAt: Long = 0,
)

/**
 * A reply without paging fields reads as page 1 with hasMore false, which is a single final page.
 */
@Serializable
data class CommunitySkinPage(
    val skins: List<CommunitySkin> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
)

@Serializable
data class SkinLikeState(
    val likes: Int = 0,
    val liked: Boolean = false,
)

/**
 * Wrappers unwrap replies that hold a list under `skins` or a single item under `skin`.
 */
@Serializable
internal data class SubmissionsEnvelope(val skins: List<MySkinSubmission> = emptyList())

@Serializable
internal data class SubmissionEnvelope(val skin: MySkinSubmission)
