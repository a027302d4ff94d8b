/*
 * Lets Java serialization carry a Bitmap. writeObject stores the image as PNG bytes prefixed by
 * their length, and readObject reads that length, fills a buffer and decodes it back into bitmap.
 */
package com.drasarix.connect.endpoints

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class BitmapSerializable(var bitmap: Bitmap): Serializable {

    @Throws(IOException::class)
    private fun writeObject(oout: ObjectOutputStream) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        oout.writeInt(byteArray.size)
        oout.write(byteArray)
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(oin: ObjectInputStream) {
        val bufferLength = oin.readInt()
        val byteArray = ByteArray(bufferLength)
        var pos = 0
        do {
            // read may return fewer bytes than requested, so the loop keeps reading until the
            // buffer is full or the stream ends.
            val read = oin.read(byteArray, pos, bufferLength - pos)
            if (read == -1) break
            pos += read
        } while (pos < bufferLength)
        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }
}
