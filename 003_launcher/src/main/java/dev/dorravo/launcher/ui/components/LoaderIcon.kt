/*
 * Picks the bundled drawable for a loader type and draws it as a square image, 24 dp by default.
 * The image's content description comes from the caller and may be null.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.dorravo.generated.compose.resources.ImageResources
import dev.dorravo.generated.compose.resources.fabric
import dev.dorravo.generated.compose.resources.forge
import dev.dorravo.generated.compose.resources.neoforge
import dev.dorravo.generated.compose.resources.vanilla
import dev.dorravo.launcher.loader.LoaderType
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Render the bundled loader icon for [type]. The version is not used to
 * vary the artwork.
 */
@Composable
fun LoaderIcon(
    type: LoaderType,
    @Suppress("UNUSED_PARAMETER") version: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    // The when has no else branch, so it must cover every LoaderType value. A newly added loader
    // type needs its own drawable branch here before the code compiles.
    val drawable: DrawableResource = when (type) {
        LoaderType.VANILLA -> ImageResources.Drawables.vanilla
        LoaderType.FABRIC -> ImageResources.Drawables.fabric
        LoaderType.FORGE -> ImageResources.Drawables.forge
        LoaderType.NEOFORGE -> ImageResources.Drawables.neoforge
    }
    // size(size) sets both width and height. ContentScale.Fit keeps the artwork's aspect ratio, so
    // non-square art is letterboxed inside the box rather than cropped.
    Image(
        painter = painterResource(drawable),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
