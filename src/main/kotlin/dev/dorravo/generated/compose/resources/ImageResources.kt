/*
 * Exposes the launcher's built-in loader icons as DrawableResource extension properties on
 * ImageResources.Drawables, each forwarding to the matching accessor on
 * ResourceTypes.DrawableType.
 */
package dev.dorravo.generated.compose.resources

import dev.dorravo.resources.ResourceTypes
import dev.dorravo.resources.loader_fabric
import dev.dorravo.resources.loader_forge
import dev.dorravo.resources.loader_neoforge
import dev.dorravo.resources.loader_vanilla
import org.jetbrains.compose.resources.DrawableResource

/** Картинки, зашитые в лаунчер (иконки загрузчиков); аксессоры — dev.dorravo.resources.Drawables. */
internal object ImageResources {
    object Drawables
}

/**
 * Each getter reads the accessor again on every access; nothing is cached here.
 */
internal val ImageResources.Drawables.vanilla: DrawableResource get() = ResourceTypes.DrawableType.loader_vanilla
internal val ImageResources.Drawables.fabric: DrawableResource get() = ResourceTypes.DrawableType.loader_fabric
internal val ImageResources.Drawables.forge: DrawableResource get() = ResourceTypes.DrawableType.loader_forge
internal val ImageResources.Drawables.neoforge: DrawableResource get() = ResourceTypes.DrawableType.loader_neoforge
