package xyz.jaltadex.client

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test fun sessionIsSavedEncrypted() {
        Prefs(context).saveSession(Session("tok", "a@b.c", "user1"), "secret-pw")
        val again = Prefs(context)
        assertEquals("tok", again.token)
        assertEquals("secret-pw", again.password)
        val file = File(context.dataDir, "shared_prefs/jaltadex.xml").readText()
        assertFalse(file.contains("secret-pw"))
    }
}
