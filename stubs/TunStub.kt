/*
 * Stand-in for the device's TUN interface behind VpnService.Builder, which Robolectric can't make
 * (addAddress throws, establish() returns null): a Robolectric shadow of the Builder that keeps
 * what the service asked for and hands it, as the interface, one end of a connected pair of UDP
 * sockets on loopback, so that each read or write is one IP packet. `device` is the other end,
 * where a user-side program writes IP packets in and reads them out.
 */
package xyz.jaltadex.client

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunStub {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int) = builder.also { addresses += "$address/$prefix" }
    @Implementation fun addRoute(address: String, prefix: Int) = builder.also { routes += "$address/$prefix" }
    @Implementation fun excludeRoute(prefix: IpPrefix) = builder.also { excluded += prefix.toString() }
    @Implementation fun addDnsServer(address: String) = builder.also { dns += address }
    @Implementation fun setMtu(value: Int) = builder.also { mtu = value }

    @Implementation fun establish(): ParcelFileDescriptor {
        inside = DatagramChannel.open().bind(InetSocketAddress("localhost", 0))
        device = DatagramChannel.open().bind(InetSocketAddress("localhost", 0)).connect(inside.localAddress)
        inside.connect(device.localAddress)
        // The interface's end as a file descriptor, as Android hands the service its TUN.
        return ParcelFileDescriptor(Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(inside) as FileDescriptor)
    }

    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val excluded = mutableListOf<String>()
        val dns = mutableListOf<String>()
        var mtu = 0
        lateinit var device: DatagramChannel

        /** The interface's end, held here so that no collector closes it under the service. */
        private lateinit var inside: DatagramChannel
    }
}
