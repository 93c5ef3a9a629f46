/*
 * Reads an input stream one byte at a time with no read-ahead, so whatever follows an HTTP header
 * block stays unread for the caller. readHeader and readExact both go through readByte.
 */
package xyz.jaltadex.client

import java.io.IOException
import java.io.InputStream

class BytePipe(private val input: InputStream) {
    private val extra = ArrayDeque<Byte>()

    /**
     * Reaching end of stream before count bytes throws, and a count of zero returns an empty
     * array.
     */
    fun readExact(count: Int): ByteArray {
        val out = ByteArray(count)
        var got = 0
        while (got < count) {
            val b = readByte()
            if (b < 0) throw IOException("соединение закрыто")
            out[got++] = b.toByte()
        }
        return out
    }

    // Reads until the blank line (CRLF CRLF) that ends an HTTP header block.
    fun readHeader(): String {
        val acc = ArrayList<Byte>(256)
        while (true) {
            val b = readByte()
            if (b < 0) throw IOException("соединение закрыто")
            acc += b.toByte()
            val n = acc.size
            if (n >= 4 && acc[n - 4] == '\r'.code.toByte() && acc[n - 3] == '\n'.code.toByte() &&
                acc[n - 2] == '\r'.code.toByte() && acc[n - 1] == '\n'.code.toByte()
            ) {
                // ISO-8859-1 maps each byte to exactly one char.
                return String(acc.toByteArray(), Charsets.ISO_8859_1)
            }
            // The size cap stops a stream that never ends its header from growing acc without
            // bound.
            if (n > 256 * 1024) throw IOException("слишком большой ответ сервера")
        }
    }

    /**
     * The mask maps queued signed bytes to 0..255, so only -1 from input.read() means end of
     * stream.
     */
    private fun readByte(): Int = if (extra.isNotEmpty()) extra.removeFirst().toInt() and 0xff else input.read()
}
