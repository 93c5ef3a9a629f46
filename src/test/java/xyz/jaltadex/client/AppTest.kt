package xyz.jaltadex.client

import android.app.Activity
import android.app.Application
import java.io.File
import java.net.DatagramPacket
import java.net.InetAddress
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs as a user runs them from MainActivity, against the servers of servers.sh. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunStub::class])
class AppTest {
    private val api = Api(listOf(LIVE))
    private val email = "u${System.nanoTime()}@test.example"
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        VpnState.current = VpnState()
    }

    private fun code() = File(".run/mail/$email").readText().trim()

    private fun account(password: String): Session {
        api.register(email, password)
        return api.confirm(email, code(), password)
    }

    private fun home(password: String = "secret1"): Ui {
        prefs.saveSession(account(password), password)
        prefs.apiBase = LIVE
        return Ui().apply { await("мс") }
    }

    @Test fun registerConfirmAndRestart() {
        val ui = Ui()
        ui.type("Адрес API", LIVE)
        ui.click("Регистрация")
        ui.type("E-mail", email)
        ui.type("Пароль", "secret1")
        ui.click("Получить код")
        ui.await("Код из письма")
        ui.type("Код", code())
        ui.click("Подтвердить")
        ui.await("Выйти")
        Ui().await("Выйти")
    }

    private fun login(address: String, password: String) = Ui().apply {
        type("Адрес API", address)
        type("E-mail", email)
        type("Пароль", password)
        click("Войти")
    }

    @Test fun loginShowsRefusalThenEnters() {
        account("secret1")
        val ui = login("$LIVE/", "wrong-1")
        ui.await("неверный e-mail или пароль")
        ui.type("Пароль", "secret1")
        ui.click("Войти")
        ui.await("Выйти")
        assertEquals(LIVE, prefs.apiBases().first())
    }

    @Test fun deadTypedAddressMovesOnToLearned() {
        account("secret1")
        prefs.rememberApis(listOf(VpnServer("localhost", "", "", 443, LIVE)))
        login("https://localhost:1", "secret1").await("Выйти")
    }

    @Test fun homeListsNodesFastestFirstAndKeepsChoice() {
        val ui = home()
        val rows = ui.texts().filter { ", " in it }
        assertTrue(rows.toString(), rows.first().startsWith("Москва") && rows.last().startsWith("Амстердам"))
        ui.await("недоступен")
        assertTrue(LIVE in prefs.apiBases())
        ui.click("Амстердам")
        assertEquals("node2.service.example", prefs.lastServer)
    }

    @Test fun logoutKeepsEmailAndNextStartShowsLogin() {
        val ui = home()
        ui.click("Выйти")
        ui.await("Войти")
        ui.await(email)
        assertEquals("", prefs.token)
        Ui().await("Войти")
    }

    private fun startTunnel(ui: Ui): org.robolectric.android.controller.ServiceController<TunnelService> {
        ui.click("Подключить")
        val activity = shadowOf(ui.controller.get())
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val intent = shadowOf(RuntimeEnvironment.getApplication() as Application).nextStartedService
        return Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 1)
    }

    @Test fun connectCarriesPacketsAnswersDpdAndDisconnects() {
        val ui = home("p&ss<wd>1")
        val service = startTunnel(ui)
        ui.await("Подключено")
        ui.await("В обход туннеля: 2")
        assertEquals(listOf("0.0.0.0/0"), TunStub.routes)
        assertEquals(listOf("198.51.100.0/24", "203.0.113.0/24"), TunStub.excluded)
        assertEquals(listOf("10.77.0.1"), TunStub.dns)
        assertTrue(TunStub.mtu in 1281..1400)
        echo()
        Thread.sleep(65_000) // silence: the node drops a peer that neither answers its DPD nor sends one
        echo()
        ui.click("Отключить")
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication() as Application).nextStartedService).startCommand(0, 2)
        ui.await("Отключено")
        assertEquals("", VpnState.current.message)
    }

    @Test fun wrongVpnPasswordEndsWithMessage() {
        val ui = home()
        prefs.password = "wrong-1"
        startTunnel(ui)
        repeat(200) { if (VpnState.current.message.isEmpty()) Thread.sleep(50) }
        ui.await("Отключено")
        assertTrue(VpnState.current.message.isNotEmpty())
    }

    /** An ICMP echo request to the node's own tunnel address comes back as the echo reply. */
    private fun echo() {
        val (address, prefix) = TunStub.addresses.last().split('/')
        val own = ByteBuffer.wrap(InetAddress.getByName(address).address).int
        val packet = ByteBuffer.allocate(36).put(0, 0x45).put(3, 36).put(8, 64).put(9, 1).put(20, 8)
            .putInt(12, own).putInt(16, (own and (-1 shl 32 - prefix.toInt())) + 1)
        for ((from, at) in listOf(0 to 10, 20 to 22)) {
            var sum = 0
            for (i in from until from + (if (from == 0) 20 else 16) step 2) sum += packet.getShort(i).toInt() and 0xffff
            packet.putShort(at, (sum + (sum shr 16)).inv().toShort())
        }
        TunStub.device.write(packet)
        val socket = TunStub.device.socket().apply { soTimeout = 5000 }
        while (true) {
            val reply = DatagramPacket(ByteArray(2000), 2000).also(socket::receive).data
            if (reply[0].toInt() == 0x45 && reply[9].toInt() == 1 && reply[20].toInt() == 0) return
        }
    }

    companion object {
        const val LIVE = "https://localhost:8443"
    }
}
