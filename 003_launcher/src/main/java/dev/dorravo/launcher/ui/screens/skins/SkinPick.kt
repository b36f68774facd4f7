/*
 * Puts skins from four sources behind one sealed interface, so screens can handle any pick the
 * same way by key, name and model.
 */
package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.profile.CatalogSkin
import dev.dorravo.launcher.profile.CommunitySkin
import dev.dorravo.launcher.profile.MySkinSubmission
import dev.dorravo.launcher.skins.LocalSkin

sealed interface SkinPick {
    /**
     * The key is prefixed by source, so equal ids from different sources stay distinct: a catalog
     * skin with id 42 gives catalog:42.
     */
    val key: String
    val name: String
    /**
     * True only when the model string equals "slim" exactly; any other value, including different
     * casing, counts as not slim.
     */
    val slim: Boolean

    data class Catalog(val skin: CatalogSkin) : SkinPick {
        override val key get() = "catalog:${skin.id}"
        override val name get() = skin.name
        override val slim get() = skin.model == "slim"
    }

    data class Community(val skin: CommunitySkin) : SkinPick {
        override val key get() = "community:${skin.id}"
        override val name get() = skin.name
        override val slim get() = skin.model == "slim"
    }

    data class Submission(val skin: MySkinSubmission) : SkinPick {
        override val key get() = "submission:${skin.id}"
        override val name get() = skin.name
        override val slim get() = skin.model == "slim"
    }

    data class Local(val skin: LocalSkin) : SkinPick {
        override val key get() = "local:${skin.id}"
        override val name get() = skin.name
        override val slim get() = skin.model == "slim"
    }
}
