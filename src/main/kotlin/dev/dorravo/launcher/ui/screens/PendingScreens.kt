package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.i18n.appStrings

// STAND-INS, only so that the window (issue 8) builds and opens before the screens of issue 9
// (PacksScreen) and issue 10 (AccountScreen, FriendsScreen's FriendsOnlineCard) are joined.
// Remove this file from the build when those screens are built.

@Composable
fun PacksScreen(service: LauncherService, onOpenAccount: () -> Unit, modifier: Modifier = Modifier) {
    PendingScreen(appStrings().navPacks, modifier)
}

@Composable
fun AccountScreen(service: LauncherService, modifier: Modifier = Modifier) {
    PendingScreen(appStrings().navAccount, modifier)
}

@Composable
fun FriendsOnlineCard(onOpen: () -> Unit) {
}

@Composable
private fun PendingScreen(title: String, modifier: Modifier) {
    Column(modifier) {
        HfPageHeader(title = title, modifier = Modifier.padding(top = 16.dp))
    }
}
