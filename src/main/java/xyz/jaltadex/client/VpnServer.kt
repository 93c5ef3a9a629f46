package xyz.jaltadex.client

/** A VPN node of the catalog; pingMs is the measured TCP-connect time, null when unreachable. */
data class VpnServer(
    val fqdn: String,
    val city: String,
    val country: String,
    val port: Int,
    val api: String,
    val pingMs: Int? = null,
)
