package dev.dorravo.launcher.ui.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Avatar size in pixels, sent as the last URL path segment.
 */
private const val MC_HEAD_FETCH_PX = 64

/**
 * Скин из [MC-Heads](https://mc-heads.net/): API сам достаёт лицо игрока.
 */
fun mcHeadAvatarUrl(username: String): String =
    "https://mc-heads.net/avatar/${URLEncoder.encode(username, StandardCharsets.UTF_8)}/$MC_HEAD_FETCH_PX"
