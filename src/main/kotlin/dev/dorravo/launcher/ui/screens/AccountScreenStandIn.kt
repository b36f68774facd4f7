package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.i18n.appStrings

// STAND-IN, only so that the window (issue 8) builds and opens before AccountScreen is joined (issue 10).
// Leave this file out of the build (and delete it) once the real AccountScreen is built.

@Composable
fun AccountScreen(service: LauncherService, modifier: Modifier = Modifier) {
    Column(modifier) {
        HfPageHeader(title = appStrings().navAccount, modifier = Modifier.padding(top = 16.dp))
    }
}
