/*
 * Keeps one app-wide user profile in app-private files: a name, a random hash and an optional
 * picture. The companion's context must be set before instance is first read. The constructor
 * loads both files through that context, and without it the profile starts with a fresh random
 * hash. The name file holds the name on its first line and the hash on its second. save rewrites
 * the name file and replaces the PNG only when a new bitmap is given.
 */
package com.drasarix.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.math.BigInteger
import java.security.SecureRandom

class Profile private constructor() {
    var image: Bitmap? = null
        private set

    var name: String? = null
        private set

    val hash: String

    /**
     * Null unless a picture is held in memory and the PNG file also exists on disk.
     */
    val imageFile: File?
        get() = if (image == null) null else context?.getFileStreamPath(PHOTO_FILE)?.let { if (it.exists()) it else null }

    fun isComplete(): Boolean = name != null

    val fullName: String
        get() = "$hash${name ?: "Unknown"}"

    /**
     * This block runs after name's initializer, so the name set by loadName is not reset to null.
     * A missing or one-line name file yields a new hash, which the next saveName stores.
     */
    init {
        hash = loadName() ?: randomHash()
        loadImage()
    }

    fun saveName() {
        context?.let {
            try {
                val fout = PrintWriter(it.openFileOutput(NAME_FILE, Context.MODE_PRIVATE))
                fout.println(name)
                fout.println(hash)
                fout.flush()
                fout.close()
            } catch (ignored: IOException) {
            }
        }
    }

    fun saveImage() {
        context?.apply {
            image?.let {
                try {
                    val fout = openFileOutput(PHOTO_FILE, Context.MODE_PRIVATE)
                    it.setHasAlpha(true)
                    it.compress(Bitmap.CompressFormat.PNG, 100, fout)
                    fout.close()
                } catch (ignored: IOException) {
                }
            }
        }
    }

    fun loadImage() {
        context?.let {
            try {
                val fin = it.openFileInput(PHOTO_FILE)
                image = BitmapFactory.decodeStream(fin)
                fin.close()
            } catch (e: IOException) {
                Log.d("Image Error", "E")
            }
        }
    }

    // Reads the stored name into the profile and returns the stored hash, if any.
    private fun loadName(): String? {
        var hash: String? = null
        context?.let {
            try {
                val fin = BufferedReader(InputStreamReader(it.openFileInput(NAME_FILE)))
                name = fin.readLine()
                hash = fin.readLine()
                fin.close()
            } catch (ignored: IOException) {
            }
        }

        return hash
    }

    /**
     * The name is written before the image, and a null image keeps the current picture.
     */
    fun save(name: String, image: Bitmap?) {
        this.name = name
        saveName()

        image?.let {
            this.image = it
            saveImage()
        }
    }

    companion object {
        var context: Context? = null

        var NAME_FILE = "profile_name"
            private set
        var PHOTO_FILE = "profile_photo.png"
            private set

        /**
         * Forty random bits in base 32 give at most eight digits, and fewer when the leading bits
         * are zero.
         */
        private fun randomHash(): String {
            val random = SecureRandom()
            return BigInteger(40, random).toString(32)
        }

        val instance: Profile by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = Profile()
    }
}
