package xyz.jaltadex.client

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * TCP-connect time to every catalog node, measured in parallel on up to four
 * threads. The result is sorted fastest first, unreachable nodes last.
 */
fun measureServers(servers: List<VpnServer>): List<VpnServer> {
    if (servers.isEmpty()) return emptyList()
    val pool = Executors.newFixedThreadPool(minOf(4, servers.size))
    val futures = servers.map { s ->
        pool.submit<VpnServer> { s.copy(pingMs = tcpPing(s.fqdn, s.port)) }
    }
    val measured = futures.map { it.get() }
    pool.shutdown()
    pool.awaitTermination(20, TimeUnit.SECONDS)
    return measured.sortedWith(compareBy({ it.pingMs == null }, { it.pingMs ?: Int.MAX_VALUE }))
}

private fun tcpPing(host: String, port: Int): Int? = try {
    val started = System.nanoTime()
    Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
    ((System.nanoTime() - started) / 1_000_000).toInt()
} catch (_: Exception) {
    null
}
