package dev.dorravo.launcher.ui.components

// The six body boxes of a Minecraft skin.
internal enum class Part { Head, Body, RightArm, LeftArm, RightLeg, LeftLeg }
