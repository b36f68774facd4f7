/*
 * Declares the five Inter font weights as FontResource values, each built lazily and exposed
 * through an extension property on ResourceTypes.FontType. Each resource holds a single
 * ResourceItem with no qualifiers, pointing to a .ttf file under the generated composeResources
 * folder. The opt-in is needed to call the FontResource and ResourceItem constructors marked with
 * InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package dev.dorravo.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Default lazy is synchronized, so the bold FontResource is created once and shared by every later
 * read.
 */
private val interBoldLazy = lazy { createInterBold() }
/**
 * Read as ResourceTypes.FontType.inter_bold; the getter does no work beyond forcing the lazy.
 */
internal val ResourceTypes.FontType.inter_bold: FontResource
  get() = interBoldLazy.value

private fun createInterBold(): FontResource {
  // Only one ttf item with no qualifiers, so every environment resolves this id to the same file.
  return FontResource(
    id = "font:inter_bold",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/font/inter_bold.ttf",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

private val interExtraboldLazy = lazy { createInterExtrabold() }
internal val ResourceTypes.FontType.inter_extrabold: FontResource
  get() = interExtraboldLazy.value

private fun createInterExtrabold(): FontResource {
  return FontResource(
    id = "font:inter_extrabold",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/font/inter_extrabold.ttf",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

/**
 * Medium, regular and semibold repeat the same shape; only the id and file name change.
 */
private val interMediumLazy = lazy { createInterMedium() }
internal val ResourceTypes.FontType.inter_medium: FontResource
  get() = interMediumLazy.value

private fun createInterMedium(): FontResource {
  return FontResource(
    id = "font:inter_medium",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/font/inter_medium.ttf",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

private val interRegularLazy = lazy { createInterRegular() }
internal val ResourceTypes.FontType.inter_regular: FontResource
  get() = interRegularLazy.value

private fun createInterRegular(): FontResource {
  return FontResource(
    id = "font:inter_regular",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/font/inter_regular.ttf",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

private val interSemiboldLazy = lazy { createInterSemibold() }
internal val ResourceTypes.FontType.inter_semibold: FontResource
  get() = interSemiboldLazy.value

private fun createInterSemibold(): FontResource {
  return FontResource(
    id = "font:inter_semibold",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/font/inter_semibold.ttf",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}
