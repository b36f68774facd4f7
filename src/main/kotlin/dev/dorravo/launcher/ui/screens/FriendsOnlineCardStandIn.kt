package dev.dorravo.launcher.ui.screens

import androidx.compose.runtime.Composable

// STAND-IN, only so that the window (issue 8) builds and opens before FriendsScreen (its FriendsOnlineCard) is joined (issue 10).
// Leave this file out of the build (and delete it) once the real FriendsScreen.kt is built.

@Composable
fun FriendsOnlineCard(onOpen: () -> Unit) {
}
