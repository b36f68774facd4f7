package ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.skins.SkinTexture
import dev.dorravo.launcher.ui.components.SkinFrontPreview
import dev.dorravo.launcher.ui.components.SkinViewer3D
import dev.dorravo.launcher.ui.components.SplashScreen
import dev.dorravo.launcher.ui.state.decodeSkin
import dev.dorravo.launcher.ui.theme.HfTheme
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import kotlin.test.Test

class SmokeSkinTmp {
    @Test fun render() {
        val tex = SkinTexture.mannequin(false)
        for (x in 8 until 16) for (y in 8 until 16) tex.writePixel(x, y, 0xFFE0B090.toInt())
        tex.writePixel(10, 11, 0xFF000000.toInt()); tex.writePixel(13, 11, 0xFF000000.toInt())
        for (y in 20 until 32) tex.writePixel(44, y, 0xFFFF0000.toInt())
        val skin = decodeSkin(tex.toPng())!!
        val scene = ImageComposeScene(900, 400)
        scene.setContent {
            HfTheme(UiConfig()) {
                Row {
                    SkinFrontPreview(skin, false, Modifier.size(200.dp, 380.dp))
                    SkinViewer3D(skin, false, true, false, Modifier.size(300.dp, 380.dp))
                    SplashScreen(0.4f, "Загрузка", reduceMotion = true, modifier = Modifier.size(380.dp))
                }
            }
        }
        scene.render(); scene.render(600_000_000L)
        val img = scene.render(1_200_000_000L)
        File("/tmp/uiw/smoke/skin.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
    }
}
