package xyz.jaltadex.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The VPN: started with a node's host and the session's login it connects through connectCstp,
 * builds the interface from the TunnelConfig and carries IP packets both ways; started without a
 * host it disconnects. Every step is published to VpnState.current.
 */
class TunnelService : VpnService() {
    @Volatile private var session: CstpSession? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var stopping = false
    @Volatile private var lastSent = 0L
    private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val host = intent?.getStringExtra(HOST)
        if (host == null) {
            disconnect()
        } else if (worker?.isAlive != true) {
            stopping = false
            val username = intent.getStringExtra(USERNAME).orEmpty()
            val password = intent.getStringExtra(PASSWORD).orEmpty()
            worker = thread { run(host, username, password) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun run(host: String, username: String, password: String) {
        VpnState.current = VpnState(VpnPhase.Connecting, host)
        var message = ""
        try {
            val cstp = connectCstp(host, username, password, ::protect).also { session = it }
            if (stopping) return
            val config = cstp.config
            val builder = Builder().setSession(host).addAddress(config.address, config.prefix).setMtu(config.mtu)
                .addRoute("0.0.0.0", 0)
            config.dns.forEach { builder.addDnsServer(it) }
            config.excludeRoutes.forEach { (address, prefix) -> builder.excludeRoute(IpPrefix(InetAddress.getByName(address), prefix)) }
            val fd = builder.establish() ?: throw IOException("система не дала создать VPN")
            tun = fd
            VpnState.current = VpnState(VpnPhase.Connected, host, bypass = config.excludeRoutes.size, since = System.currentTimeMillis())
            startForeground(1, notification(host))
            carry(cstp, fd)
        } catch (error: Exception) {
            if (!stopping) message = error.message ?: error.toString()
        } finally {
            close()
            stopForeground(STOP_FOREGROUND_REMOVE)
            VpnState.current = VpnState(message = message)
        }
    }

    /** Moves packets until the node ends the tunnel or the socket closes. */
    private fun carry(cstp: CstpSession, fd: ParcelFileDescriptor) {
        thread(isDaemon = true) {
            val input = FileInputStream(fd.fileDescriptor)
            val packet = ByteArray(32768)
            runCatching {
                while (true) {
                    val count = input.read(packet)
                    if (count < 0) break
                    send(cstp, DATA, packet.copyOf(count))
                }
            }
        }
        thread(isDaemon = true) {
            // When nothing went out for a while, a DPD request keeps the session alive on the node.
            runCatching {
                while (session === cstp) {
                    Thread.sleep(5000)
                    if (System.currentTimeMillis() - lastSent > 20_000) send(cstp, DPD_REQUEST)
                }
            }
        }
        val output = FileOutputStream(fd.fileDescriptor)
        while (true) {
            val (type, payload) = readFrame(cstp.input)
            when (type) {
                DATA -> output.write(payload)
                DPD_REQUEST -> send(cstp, DPD_RESPONSE)
                DISCONNECT, TERMINATE -> return
            }
        }
    }

    private fun send(cstp: CstpSession, type: Int, payload: ByteArray = ByteArray(0)) = synchronized(cstp.output) {
        sendFrame(cstp.output, type, payload)
        lastSent = System.currentTimeMillis()
    }

    private fun disconnect() {
        stopping = true
        session?.let { runCatching { send(it, DISCONNECT) } }
        close()
    }

    private fun close() {
        session?.let { runCatching { it.socket.close() } }
        tun?.let { runCatching { it.close() } }
        session = null
        tun = null
    }

    private fun notification(host: String): Notification {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, "vpn").setSmallIcon(R.drawable.ic_shield)
            .setContentTitle("VPN подключён").setContentText(host).setOngoing(true).build()
    }

    companion object {
        const val HOST = "host"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        private const val DATA = 0
        private const val DPD_REQUEST = 3
        private const val DPD_RESPONSE = 4
        private const val DISCONNECT = 5
        private const val TERMINATE = 9
    }
}
