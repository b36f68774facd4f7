package dev.dorravo.launcher.profile

/** Скин игрока с сервера текстур Mojang: адрес, модель (slim) и сам PNG. */
class SkinData(
    val url: String,
    val isSlim: Boolean,
    val pngBytes: ByteArray,
)
