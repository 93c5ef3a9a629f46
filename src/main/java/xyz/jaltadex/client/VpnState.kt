package xyz.jaltadex.client

/** Snapshot of the VPN connection state. */
data class VpnState(
    val phase: VpnPhase = VpnPhase.Disconnected,
    val host: String? = null,
    val message: String = "",
    val bypass: Int = 0,
    val since: Long = 0,
)
