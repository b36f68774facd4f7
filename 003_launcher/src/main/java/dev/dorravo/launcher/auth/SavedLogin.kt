package dev.dorravo.launcher.auth

/** Saved login credentials; toString leaves out the password. */
class SavedLogin(val username: String, val password: String) {
    /**
     * Keeps the password out of any string template or log line that prints this object.
     */
    override fun toString(): String = "SavedLogin(username=$username)"
}
