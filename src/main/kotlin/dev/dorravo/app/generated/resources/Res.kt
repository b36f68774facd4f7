package dev.dorravo.app.generated.resources

import dev.dorravo.resources.ResourceTypes

/** Корень сгенерированных ресурсов: типы, к которым привязаны аксессоры из dev.dorravo.resources. */
internal object Res {
    val FontType: ResourceTypes.FontType get() = ResourceTypes.FontType
    val DrawableType: ResourceTypes.DrawableType get() = ResourceTypes.DrawableType
}
