package dev.dorravo.launcher.ui.state

import dev.dorravo.launcher.profile.CabinetSkin

/**
 * Applied player skin. [origin] says where it came from; [slim] defaults to
 * whether the skin's model is "slim".
 */
data class PlayerSkinState(
    val info: CabinetSkin,
    val image: DecodedSkin?,
    val origin: SkinOrigin = SkinOrigin.Custom,
    val slim: Boolean = info.model == "slim",
)
