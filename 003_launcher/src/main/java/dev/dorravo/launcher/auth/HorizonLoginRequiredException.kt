package dev.dorravo.launcher.auth

/** Raised when an action requires being logged in to a Horizon account. */
class HorizonLoginRequiredException private constructor(message: String) : Exception(message) {
    /**
     * Only this constructor is public, so the message is always this fixed text.
     */
    constructor() : this("Войдите в аккаунт Horizon, чтобы играть на сервере")
}
