package xyz.jaltadex.client

/** The tunnel's settings as the node sent them; excludeRoutes are address/prefix pairs. */
data class TunnelConfig(
    val address: String,
    val prefix: Int,
    val dns: List<String>,
    val mtu: Int,
    val excludeRoutes: List<Pair<String, Int>>,
)
