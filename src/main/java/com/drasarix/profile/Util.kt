/*
 * Turns a bitmap into a short string of capital letters and back again. toTxt shrinks the image to
 * 8 by 8, encodes it as PNG and writes each PNG byte as two letters, and txtToBitmap reverses that
 * before decoding. split cuts a string into chunks of a fixed size.
 */
package com.drasarix.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

private val code = arrayOf<Char>(
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
)

fun Bitmap.toTxt(): String {
    val image: Bitmap = Bitmap.createScaledBitmap(this, 8, 8, true)
    val stream = ByteArrayOutputStream()
    val chars = ArrayList<Char>()
    image.compress(Bitmap.CompressFormat.PNG, 1, stream)
    val byteArray: ByteArray = stream.toByteArray()
    for (i in byteArray.indices) {
        val b = byteArray[i]
        // shift the signed byte into 0..255 and write it as two base-26 letters
        val v = 128 + b
        // For example, byte 127 gives v = 255, so 255 / 26 = 9 picks 'J' and 255 % 26 = 21 picks
        // 'V'. Byte -128 gives "AA".
        chars.add(code[Math.floor(v / code.size.toDouble()).toInt()])
        chars.add(code[v % code.size])
    }
    return chars.joinToString("")
}

fun String.txtToBitmap(): Bitmap? {
    // Each byte takes two letters, so an odd length cannot be decoded.
    if (length % 2 != 0) return null
    val bytes = ArrayList<Byte>()
    var i = 0
    while (i < length) {
        val v1 = this[i].toInt() - 65
        val v2 = this[i + 1].toInt() - 65
        // Letters are read back as offsets from 'A' (65), so "JV" gives 9 * 26 + 21 - 128 = 127.
        val v = v1 * code.size + v2 - 128
        bytes.add(v.toByte())
        i += 2
    }
    return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size)
}

fun String.split(limit: Int): ArrayList<String> {
    val list = ArrayList<String>()
    // The last chunk may be shorter than limit, and limit must be positive because step rejects
    // zero or less.
    for (i in 0 until this.length step limit) {
        list.add(this.substring(i, kotlin.math.min(this.length, i + limit)))
    }
    return list
}
