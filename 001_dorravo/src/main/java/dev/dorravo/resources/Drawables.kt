/*
 * Declares the launcher's six image resources, each a DrawableResource built lazily and read
 * through an extension property on ResourceTypes.DrawableType. Every resource holds one
 * ResourceItem that points to a PNG under the generated composeResources folder. The file-level
 * opt-in lets this code call the DrawableResource and ResourceItem constructors that the library
 * marks with InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package dev.dorravo.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Plain lazy uses synchronized initialization, so createHfIcon runs at most once and every later
 * read of hf_icon returns that same DrawableResource instance.
 */
private val hfIconLazy = lazy { createHfIcon() }
/**
 * Extension on the empty DrawableType object, so callers write ResourceTypes.DrawableType.hf_icon;
 * the getter does nothing beyond forcing the lazy value.
 */
internal val ResourceTypes.DrawableType.hf_icon: DrawableResource
  get() = hfIconLazy.value

private fun createHfIcon(): DrawableResource {
  // A single item with an empty qualifier set makes this PNG the only candidate, with no locale,
  // theme or density variant; the id and path use the same drawable prefix and folder as the other
  // five.
  return DrawableResource(
    id = "drawable:hf_icon",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/drawable/hf_icon.png",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

/**
 * Same pattern as hf_icon: built once, on the first read of hf_icon_small.
 */
private val hfIconSmallLazy = lazy { createHfIconSmall() }
internal val ResourceTypes.DrawableType.hf_icon_small: DrawableResource
  get() = hfIconSmallLazy.value

private fun createHfIconSmall(): DrawableResource {
  return DrawableResource(
    id = "drawable:hf_icon_small",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/drawable/hf_icon_small.png",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

/**
 * The four loader images repeat this lazy-plus-getter shape, and each id stays distinct within the
 * file.
 */
private val loaderFabricLazy = lazy { createLoaderFabric() }
internal val ResourceTypes.DrawableType.loader_fabric: DrawableResource
  get() = loaderFabricLazy.value

private fun createLoaderFabric(): DrawableResource {
  return DrawableResource(
    id = "drawable:loader_fabric",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/drawable/loader_fabric.png",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

private val loaderForgeLazy = lazy { createLoaderForge() }
internal val ResourceTypes.DrawableType.loader_forge: DrawableResource
  get() = loaderForgeLazy.value

private fun createLoaderForge(): DrawableResource {
  return DrawableResource(
    id = "drawable:loader_forge",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/drawable/loader_forge.png",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

private val loaderNeoforgeLazy = lazy { createLoaderNeoforge() }
internal val ResourceTypes.DrawableType.loader_neoforge: DrawableResource
  get() = loaderNeoforgeLazy.value

private fun createLoaderNeoforge(): DrawableResource {
  return DrawableResource(
    id = "drawable:loader_neoforge",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/drawable/loader_neoforge.png",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}

private val loaderVanillaLazy = lazy { createLoaderVanilla() }
internal val ResourceTypes.DrawableType.loader_vanilla: DrawableResource
  get() = loaderVanillaLazy.value

private fun createLoaderVanilla(): DrawableResource {
  return DrawableResource(
    id = "drawable:loader_vanilla",
    items = setOf(
      ResourceItem(
        path = "composeResources/dev.dorravo.composeapp.generated.resources/drawable/loader_vanilla.png",
        qualifiers = setOf(),
        offset = -1,
        size = -1,
      ),
    ),
  )
}
