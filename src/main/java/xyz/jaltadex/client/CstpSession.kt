/*
 * Holds the open TLS socket, its streams and the negotiated tunnel settings.
 */
package xyz.jaltadex.client

import java.io.OutputStream

import javax.net.ssl.SSLSocket

internal class CstpSession(
    val socket: SSLSocket,
    val input: BytePipe,
    val output: OutputStream,
    val config: TunnelConfig,
)
