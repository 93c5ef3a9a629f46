package xyz.jaltadex.client

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test fun sessionIsSavedEncrypted() {
        Prefs(context).saveSession(Session("tok", "a@b.c", "user1"), "secret-pw")
        assertEquals("secret-pw", Prefs(context).password)
        assertFalse(File(context.dataDir, "shared_prefs/jaltadex.xml").readText().contains("secret-pw"))
    }

    @Test fun apiBasesTypedFirstThenDefaultThenVpnByNumber() {
        val prefs = Prefs(context)
        prefs.apiBase = "https://typed.example/"
        prefs.rememberApis(listOf("vpn10", "a", "vpn2", "vpnx").map { VpnServer("$it.example", "", "", 443, "") })
        assertEquals(
            listOf("https://typed.example", Prefs.DEFAULT_API, "https://vpn2.example:8443", "https://vpn10.example:8443", "https://vpnx.example:8443"),
            prefs.apiBases().take(5),
        )
    }
}
