package xyz.jaltadex.client

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class Prefs(context: Context) {
    /** Keystore-backed encrypted storage. */
    private val store: SharedPreferences = EncryptedSharedPreferences.create(
        "jaltadex",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The API address used by default. */
    var apiBase: String
        get() = store.getString("api", DEFAULT_API) ?: DEFAULT_API
        set(value) = store.edit().putString("api", value.trim()).apply()

    /**
     * API addresses to try in order: the user's typed override first, then
     * the default, then the remaining edges and learned addresses.
     */
    fun apiBases(): List<String> {
        // The typed override is tried first, but only when it is https.
        // Default and edges stay in the pool regardless as the fallback.
        val bases = LinkedHashSet<String>()
        val typed = apiBase.trim().trimEnd('/')
        if (typed.startsWith("https://")) {
            bases.add(typed)
        }
        bases.add(DEFAULT_API)
        // addresses learned from earlier server lists
        val learned = (store.getString("learned_apis", "") ?: "").lines()
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") }
        val rest = (DEFAULT_EDGES + learned).filter { it !in bases }
        // bases naming "vpn" first, ordered by the number after it (1000 when
        // none), then the rest
        val vpn = rest.filter { it.contains("vpn") }
            .sortedBy { Regex("vpn(\\d+)").find(it)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 1000 }
        val other = rest.filter { it !in vpn }
        bases.addAll(vpn)
        bases.addAll(other)
        return bases.toList()
    }

    /**
     * Stores the API address of every given server (or its default
     * https address on port 8443) as the learned retry pool.
     */
    fun rememberApis(servers: List<VpnServer>) {
        val urls = servers
            .map { if (it.api.isNotBlank()) it.api else "https://${it.fqdn}:8443" }
            .filter { it.startsWith("https://") }
        store.edit().putString("learned_apis", urls.joinToString("\n")).apply()
    }

    // session
    var token: String
        get() = store.getString("token", "") ?: ""
        set(value) = store.edit().putString("token", value).apply()
    var email: String
        get() = store.getString("email", "") ?: ""
        set(value) = store.edit().putString("email", value).apply()
    var username: String
        get() = store.getString("username", "") ?: ""
        set(value) = store.edit().putString("username", value).apply()
    var password: String
        get() = store.getString("password", "") ?: ""
        set(value) = store.edit().putString("password", value).apply()

    fun saveSession(session: Session, password: String) {
        store.edit()
            .putString("token", session.token)
            .putString("email", session.email)
            .putString("username", session.username)
            .putString("password", password)
            .apply()
    }

    fun clearSession() {
        store.edit()
            .remove("token")
            .remove("username")
            .remove("password")
            .apply()
    }

    var lastServer: String
        get() = store.getString("last_server", "") ?: ""
        set(value) = store.edit().putString("last_server", value).apply()

    companion object {
        const val DEFAULT_API = "https://orch.service.example"

        /** The built-in edge set, tried after the typed and default addresses. */
        private val DEFAULT_EDGES = listOf(
            "https://edge1.service.example:8443",
            "https://edge2.service.example:8443",
            "https://edge3.service.example:8443",
        )
    }
}
