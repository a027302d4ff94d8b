/*
 * Reads one line from a stream byte by byte, doubling a 1024-byte buffer whenever it fills; a
 * carriage return before the newline stays in the result.
 */
package com.drasarix.comm

import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun InputStream.readLine(): String {
    var line = ByteArray(1024)
    var i = 0
    while (true) {
        val b = this.read()
        // At end of stream the result is empty, and any partial line already read is dropped.
        if (b == -1)
            return ""
        val c = b.toByte()
        if (c == '\n'.toByte())
            break
        if (i == line.size)
            line = line.copyOf(line.size * 2)
        line[i] = c
        i++
    }
    return String(line, 0, i)
}
