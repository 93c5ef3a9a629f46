/*
 * Opens a TLS connection to port 443 of a VPN head end, logs in through an XML aggregate-auth
 * exchange over HTTP/1.1, then sends a CONNECT that turns the same stream into a framed tunnel.
 * connectCstp drives the sequence. postXml and connectTunnel write requests on the TLS output, and
 * readReply parses every answer from the one shared BytePipe. Cookies gathered by mergeCookies
 * carry the login into the CONNECT. The CONNECT reply headers become a TunnelConfig, and
 * afterwards sendFrame and readFrame exchange length-prefixed frames over the streams kept in the
 * returned CstpSession.
 */
package xyz.jaltadex.client

import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * If any step after the socket is created fails, only the raw socket is closed and the same
 * exception is rethrown; on success the caller owns the connection through CstpSession.
 */
internal fun connectCstp(
    host: String,
    username: String,
    password: String,
    protect: (Socket) -> Boolean,
): CstpSession {
    val raw = Socket()
    try {
        raw.apply {
            bind(null)
            // The socket is bound before connecting so protect can act on it before any packet
            // leaves; a false result aborts the whole setup.
            if (!protect(this)) throw IOException("не удалось защитить сокет от туннеля")
            connect(InetSocketAddress(host, 443), 15_000)
        }
        // autoClose is true, so closing the TLS socket also closes raw; the SNI name and HTTPS
        // endpoint identification make the handshake check the certificate against host.
        val tls = ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, 443, true) as SSLSocket).apply {
            useClientMode = true
            val params = sslParameters
            params.serverNames = listOf(SNIHostName(host))
            params.endpointIdentificationAlgorithm = "HTTPS"
            sslParameters = params
            startHandshake()
        }
        val reader = BytePipe(tls.inputStream)
        val output = tls.outputStream
        var cookies = emptyList<String>()
        var xml = initXml(host)
        var complete = false

        // Aggregate-auth exchange: at most four request/reply rounds
        for (attempt in 1..4) {
            val reply = postXml(output, reader, host, xml, cookies)
            cookies = mergeCookies(cookies, reply.headers["set-cookie"].orEmpty())
            // A reply of type complete ends the login; otherwise the body is scanned for username
            // and password form fields, accepting either quote style.
            if (reply.body.contains("type=\"complete\"") || reply.body.contains("type='complete'")) {
                complete = true
                break
            }
            val needsUser = reply.body.contains("name=\"username\"") || reply.body.contains("name='username'")
            val needsPass = reply.body.contains("name=\"password\"") || reply.body.contains("name='password'")
            // With neither field requested there is nothing to send, so the loop stops early and
            // the cookie check below decides.
            if (!needsUser && !needsPass) break
            xml = replyXml(if (needsUser) username else null, if (needsPass) password else null)
        }
        // A login that never reported complete is still accepted if some cookie arrived; the
        // CONNECT status then shows whether it was valid.
        if (!complete && cookies.isEmpty()) throw IOException("сервер не принял логин")

        val config = connectTunnel(output, reader, host, cookies)
        return CstpSession(tls, reader, output, config)
    } catch (error: Exception) {
        raw.close()
        throw error
    }
}

/**
 * Only the low 16 bits of payload.size go into the header, high byte first: a 1300-byte payload
 * gives the bytes 5 and 20.
 */
internal fun sendFrame(output: OutputStream, type: Int, payload: ByteArray = ByteArray(0)) {
    val length = payload.size
    // Frame header: "STF", version 1, payload length (big-endian), type, reserved
    output.write(
        byteArrayOf(
            'S'.code.toByte(),
            'T'.code.toByte(),
            'F'.code.toByte(),
            1,
            (length shr 8).toByte(),
            length.toByte(),
            type.toByte(),
            0,
        ) + payload // one write, so that the node gets header and payload in one TLS record
    )
    output.flush()
}

internal fun readFrame(pipe: BytePipe): Pair<Int, ByteArray> {
    val header = pipe.readExact(8)
    if (header[0] != 'S'.code.toByte() || header[1] != 'T'.code.toByte() || header[2] != 'F'.code.toByte())
        throw IOException("неизвестный пакет туннеля")
    // Both length bytes are masked with 255 so values above 127 are not sign-extended: bytes 5 and
    // 20 give 5*256+20 = 1300.
    val length = ((header[4].toInt() and 255) shl 8) or (header[5].toInt() and 255)
    // The version must be 1, the reserved byte 0 and the payload at most 20000 bytes, so a corrupt
    // header cannot trigger a huge read.
    if (header[3].toInt() != 1 || header[7].toInt() != 0 || length > 20_000)
        throw IOException("плохая длина пакета")
    return header[6].toInt() and 255 to pipe.readExact(length)
}

private fun postXml(
    output: OutputStream,
    reader: BytePipe,
    host: String,
    xml: String,
    cookies: List<String>,
): HttpReply {
    // Content-Length is taken from the UTF-8 bytes, so non-ASCII credentials are counted in bytes,
    // not characters.
    val body = xml.toByteArray()
    // On the first round no cookies exist yet, so the Cookie header is left out entirely.
    val cookieHeader = if (cookies.isEmpty()) "" else "Cookie: ${cookies.joinToString("; ")}\r\n"
    val head = buildString {
        append("POST / HTTP/1.1\r\n")
        append("Host: $host\r\n")
        append("User-Agent: AnyConnect Android 5.1.0.0\r\n")
        append("Accept: */*\r\n")
        append("Accept-Encoding: identity\r\n")
        append("X-Transcend-Version: 1\r\n")
        append("X-Aggregate-Auth: 1\r\n")
        append("X-AnyConnect-Platform: android\r\n")
        append("Content-Type: application/xml\r\n")
        append("Content-Length: ${body.size}\r\n")
        append(cookieHeader)
        append("Connection: keep-alive\r\n\r\n")
    }
    output.write(head.toByteArray(Charsets.ISO_8859_1))
    output.write(body)
    output.flush()
    return readReply(reader)
}

private fun connectTunnel(
    output: OutputStream,
    reader: BytePipe,
    host: String,
    cookies: List<String>,
): TunnelConfig {
    val request = buildString {
        append("CONNECT /CSCOSSLC/tunnel HTTP/1.1\r\n")
        append("Host: $host\r\n")
        append("User-Agent: AnyConnect Android 5.1.0.0\r\n")
        append("Cookie: ${cookies.joinToString("; ")}\r\n\r\n")
    }
    output.write(request.toByteArray(Charsets.ISO_8859_1))
    output.flush()
    // A CONNECT reply normally has no Content-Length or chunking, so readReply reads no body and
    // the stream is left at the first tunnel frame.
    val reply = readReply(reader, allowEmpty = true)
    if (reply.status != 200) throw IOException("туннель отклонён: HTTP ${reply.status}")
    val address = reply.headers["x-cstp-address"]?.firstOrNull()
        ?: throw IOException("сервер не выдал адрес")
    // Missing headers fall back to prefix 24, no DNS servers and MTU 1280; a given MTU is clamped,
    // so 1500 becomes 1400 and 500 becomes 576.
    return TunnelConfig(
        address = address,
        prefix = reply.headers["x-cstp-netmask"].orEmpty().firstOrNull()?.let(::prefixOf) ?: 24,
        dns = reply.headers["x-cstp-dns"].orEmpty(),
        mtu = (reply.headers["x-cstp-mtu"].orEmpty().firstOrNull()?.toIntOrNull() ?: 1280).coerceIn(576, 1400),
        excludeRoutes = reply.headers["x-cstp-split-exclude"].orEmpty().flatMap(::parseExcludes),
    )
}

private fun readReply(reader: BytePipe, allowEmpty: Boolean = false): HttpReply {
    val head = reader.readHeader()
    val lines = head.split("\r\n")
    // The status is the second space-separated token of the first line: "HTTP/1.1 200 OK" gives
    // 200.
    val status = lines.first().split(" ").getOrNull(1)?.toIntOrNull()
        ?: throw IOException("плохой ответ сервера")
    val headers = mutableMapOf<String, MutableList<String>>()
    lines.drop(1).forEach { line ->
        val at = line.indexOf(':')
        // Lines with no colon, or with a colon as their first character, are skipped.
        if (at <= 0) return@forEach
        // Names are lowercased and repeated headers keep every value in order, since Set-Cookie
        // and split-route headers can appear several times.
        headers.getOrPut(line.substring(0, at).trim().lowercase()) { mutableListOf() }
            .add(line.substring(at + 1).trim())
    }
    // Content-Length takes precedence over chunked encoding; with neither, the body is empty.
    val length = headers["content-length"]?.firstOrNull()?.toIntOrNull() ?: 0
    val body = when {
        length > 0 -> String(reader.readExact(length))
        headers["transfer-encoding"]?.any { it.contains("chunked", true) } == true -> readChunks(reader)
        else -> ""
    }
    return HttpReply(status, headers, body)
}

private fun readChunks(reader: BytePipe): String {
    val out = StringBuilder()
    while (true) {
        // The size is hex with any extension after ';' dropped: "1a;x=1" gives 26, while a non-hex
        // line throws NumberFormatException.
        val size = readLine(reader).substringBefore(';').trim().toInt(16)
        if (size == 0) {
            // A zero-size chunk ends the body, and the line after it is consumed before returning.
            readLine(reader)
            return out.toString()
        }
        out.append(String(reader.readExact(size)))
        // Discards the two bytes of CRLF that follow each chunk's data.
        reader.readExact(2)
    }
}

private fun readLine(reader: BytePipe): String {
    val out = ArrayList<Byte>()
    while (true) {
        val value = reader.readExact(1)[0]
        // The line ends at LF and every CR is dropped, so both CRLF and bare LF endings work.
        if (value == '\n'.code.toByte()) return String(out.toByteArray(), Charsets.ISO_8859_1)
        if (value != '\r'.code.toByte()) out.add(value)
    }
}

private fun mergeCookies(existing: List<String>, raw: List<String>): List<String> {
    // Cookies are keyed by the text before '=' and attributes after ';' are discarded: holding
    // a=1, a "Set-Cookie: a=2; Path=/" leaves a=2.
    val byName = existing.associateBy { it.substringBefore('=') }.toMutableMap()
    raw.forEach { line ->
        val cookie = line.substringBefore(';').trim()
        if ('=' in cookie) byName[cookie.substringBefore('=')] = cookie
    }
    return byName.values.toList()
}

private fun initXml(host: String) =
    """
    <?xml version="1.0" encoding="UTF-8"?>
    <config-auth client="vpn" type="init" aggregate-auth-version="2">
    <version who="vpn">5.1.0.0</version>
    <device-id>android-jaltadex</device-id>
    <group-access>https://$host</group-access>
    </config-auth>
""".trimIndent()

private fun replyXml(username: String?, password: String?): String {
    // Only &, < and > are escaped; the values sit in element text, where quotes need no escaping.
    fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    // A null argument leaves its element out, so only the fields the server asked for are sent.
    val name = username?.let { "<username>${escape(it)}</username>" }.orEmpty()
    val pass = password?.let { "<password>${escape(it)}</password>" }.orEmpty()
    return """
        <?xml version="1.0" encoding="UTF-8"?>
        <config-auth client="vpn" type="auth-reply" aggregate-auth-version="2">
        <version who="vpn">5.1.0.0</version>
        <auth>
        $name
        $pass
        </auth>
        </config-auth>
    """.trimIndent()
}

private fun parseExcludes(value: String): List<Pair<String, Int>> = value
    .split(',', ' ')
    .map { it.trim() }
    .filter { '/' in it }
    .mapNotNull { route ->
        val parts = route.split('/')
        if (':' in parts[0]) null
        else (parts[1].toIntOrNull() ?: prefixOf(parts[1])).takeIf { it in 1..32 }?.let { parts[0] to it }
    }

private fun prefixOf(mask: String): Int {
    val octets = mask.split('.').mapNotNull { it.toIntOrNull() }
    if (octets.size != 4) return 24
    return octets.sumOf { it.countOneBits() }.coerceIn(0, 32)
}
