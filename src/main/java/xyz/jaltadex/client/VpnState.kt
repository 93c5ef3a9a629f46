package xyz.jaltadex.client

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Snapshot of the VPN connection state. */
data class VpnState(
    val phase: VpnPhase = VpnPhase.Disconnected,
    val host: String? = null,
    val message: String = "",
    val bypass: Int = 0,
    val since: Long = 0,
) {
    companion object {
        /** The one current state: TunnelService publishes it, Home observes it. */
        var current by mutableStateOf(VpnState())
    }
}
