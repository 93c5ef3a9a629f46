/*
 * Wraps a JSON-over-HTTP account and server-list service that can be reached at several base URLs.
 * The public calls build a JSONObject body and pass it to request. request tries each base in
 * order through requestOne and returns the first parsed response. A network error or a 5xx reply
 * moves on to the next base, while any other non-2xx status ends the call with
 * IllegalStateException. confirm and login turn the reply into a Session, and servers turns the
 * "servers" array into VpnServer values; all calls block.
 */
package xyz.jaltadex.client

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class Api(private val bases: List<String>) {

    /**
     * The reply body is ignored, so success only means no exception was thrown.
     */
    fun register(email: String, password: String) {
        post("/v1/app/register", JSONObject().put("email", email).put("password", password))
    }

    fun confirm(email: String, code: String, password: String): Session =
        session(post("/v1/app/confirm", JSONObject().put("email", email).put("code", code).put("password", password)))

    fun login(email: String, password: String): Session =
        session(post("/v1/app/login", JSONObject().put("email", email).put("password", password)))

    /**
     * A missing port becomes 443 and a missing city, country or api becomes an empty string, but a
     * missing fqdn throws JSONException.
     */
    fun servers(token: String): List<VpnServer> {
        val list = request("GET", "/v1/app/servers", null, token).getJSONArray("servers")
        return buildList {
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                add(VpnServer(
                    item.getString("fqdn"),
                    item.optString("city"),
                    item.optString("country"),
                    item.optInt("port", 443),
                    item.optString("api"),
                ))
            }
        }
    }

    private fun post(path: String, payload: JSONObject): JSONObject =
        request("POST", path, payload, null)

    // Tries each base URL in turn; only network errors fall through to the next one.
    private fun request(method: String, path: String, payload: JSONObject?, token: String?): JSONObject {
        var lastError: Exception? = null
        for (base in bases) {
            try {
                return requestOne(base, method, path, payload, token)
            } catch (error: IOException) {
                lastError = error
            }
        }
        // With an empty bases list lastError stays null, so the generic IOException is thrown;
        // otherwise the error from the last base tried is rethrown.
        throw lastError ?: IOException("нет связи с серверами")
    }

    private fun requestOne(base: String, method: String, path: String, payload: JSONObject?, token: String?): JSONObject {
        val conn = (URL("${base.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 4000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Opening outputStream starts the request, so every header must already be set
                // above.
                outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        val status = conn.responseCode
        // errorStream can be null, and the safe calls then leave text empty.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // An empty or non-object body becomes an empty JSONObject, so the error text falls back to
        // "HTTP <status>".
        val json = if (text.startsWith("{")) JSONObject(text) else JSONObject()
        // Server errors are retryable on another base; other failures are not.
        if (status in 500..599) {
            throw IOException(json.optString("error").ifBlank { "HTTP $status" })
        }
        if (status !in 200..299) {
            // For example, a 401 with {"error":"bad password"} throws IllegalStateException("bad
            // password"), which request does not catch, so no other base is tried.
            throw IllegalStateException(json.optString("error").ifBlank { "HTTP $status" })
        }
        return json
    }

    /**
     * If token, email or username is absent, getString throws JSONException.
     */
    private fun session(body: JSONObject) = Session(
        body.getString("token"),
        body.getString("email"),
        body.getString("username"),
    )
}
