/*
 * Turns the picked skin entry into a Compose state that holds its decoded skin. Remote picks go to
 * rememberRemoteSkin by URL. Local picks read their bytes from the controller's store and decode
 * them. The state starts as null and stays null when nothing is picked.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import dev.dorravo.launcher.skins.LocalSkin
import dev.dorravo.launcher.ui.state.DecodedSkin
import dev.dorravo.launcher.ui.state.decodeSkin
import dev.dorravo.launcher.ui.state.rememberRemoteSkin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the full skin PNG behind whichever entry is picked. */
@Composable
fun rememberPickSkin(
    controller: SkinsController,
    pick: SkinPick?,
): State<DecodedSkin?> =
    when (pick) {
        // Nothing picked: a state that stays null.
        null -> produceState<DecodedSkin?>(initialValue = null) { }
        is SkinPick.Catalog -> rememberRemoteSkin(pick.skin.textureUrl)
        is SkinPick.Community -> rememberRemoteSkin(pick.skin.url)
        is SkinPick.Submission -> rememberRemoteSkin(pick.skin.url)
        is SkinPick.Local -> rememberLocalSkin(controller, pick.skin)
    }

/**
 * Keyed on both id and sha256, so the read restarts when a stored skin's content hash changes, not
 * only when another skin is picked.
 */
@Composable
fun rememberLocalSkin(
    controller: SkinsController,
    skin: LocalSkin,
): State<DecodedSkin?> =
    produceState<DecodedSkin?>(initialValue = null, skin.id, skin.sha256) {
        // Only the store read runs on the IO dispatcher.
        val bytes = withContext(Dispatchers.IO) { controller.store.readSkinBytes(skin.id) }
        value =
            if (bytes == null) {
                // Missing stored bytes publish null, the same result as picking nothing.
                null
            } else {
                decodeSkin(bytes)
            }
    }
