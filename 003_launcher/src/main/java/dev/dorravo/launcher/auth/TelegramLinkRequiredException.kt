package dev.dorravo.launcher.auth

/** Raised when Telegram is not linked and a username is required. */
class TelegramLinkRequiredException : Exception("Telegram is not linked; username required")
