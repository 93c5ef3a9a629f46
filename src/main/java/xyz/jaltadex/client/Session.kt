package xyz.jaltadex.client

/** Authenticated session. */
data class Session(val token: String, val email: String, val username: String)
