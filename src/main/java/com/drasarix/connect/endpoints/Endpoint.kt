/*
 * Represents a peer device identified by an 8-character hash, with a changeable id, display name
 * and optional avatar bitmap. Each instance is written with Java serialization to the private app
 * file "Peer_<hash>.bin". Construction saves immediately, the update methods save again, and
 * loadEndpoint reads the file back. Equality and hashing use only hash, and status and isNew are
 * transient, so they are not written.
 */
package com.drasarix.connect.endpoints

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.drasarix.profile.Profile
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class Endpoint(id: String, val hash: String, name: String): Serializable {

    companion object {
        /**
         * A full name is the hash followed by the display name, so "ab12cd34Pixel" splits into
         * "ab12cd34" and "Pixel". Names shorter than 8 characters make substring throw.
         */
        fun getHash(fullName: String): String {
            return fullName.substring(0 until 8)
        }

        fun getName(fullName: String): String {
            return fullName.substring(8)
        }

        /**
         * Returns null when there is no Profile context, when reading fails, or when the stored
         * object is not an Endpoint; failures are logged and reported to Crashlytics.
         */
        fun loadEndpoint(hash: String): Endpoint? {
            val context = Profile.context?:return null
            return try {
                val fin = context.openFileInput("Peer_$hash.bin")
                fin.use { ObjectInputStream(it).readObject() } as? Endpoint
            } catch (e: Exception) {
                Log.d("Endpoint Error", e.toString())
                Crashlytics.logException(e)
                null
            }
        }
    }

    var id = id

    var name = name
        private set

    var bitmapSerializable: BitmapSerializable? = null

    @Transient
    var status = Status.Unavailable

    @Transient
    private var isNew = false

    /**
     * Property initializers and init blocks run in declaration order, so this save runs after id,
     * name, bitmapSerializable, status and isNew are assigned.
     */
    init {
        save()
    }

    var bitmap: Bitmap?
        get() = bitmapSerializable?.bitmap
        set(value) { bitmapSerializable = if (value == null) null else BitmapSerializable(value) }

    /**
     * Does nothing without a Profile context, and an IOException is only logged. Each call
     * overwrites the whole file, avatar included.
     */
    private fun save() {
        val con = Profile.context?:return
        isNew = false
        try {
            con.openFileOutput("Peer_$hash.bin", Context.MODE_PRIVATE).use { fout ->
                val os = ObjectOutputStream(fout)
                os.writeObject(this)
                os.flush()
            }

        } catch (e: IOException) {
            Log.d("Endpoint Error", e.toString())
        }
    }

    /**
     * Writes to disk only when the name actually differs or isNew is set, which avoids rewriting
     * the file for repeated identical names.
     */
    fun update(name: String) {
        if(isNew || this.name != name) {
            this.name = name
            save()
        }
    }

    fun update(bitmap: Bitmap) {
        this.bitmap = bitmap
        save()
    }

    fun reset() {
        status = Status.Unavailable
    }

    /**
     * Two endpoints with the same hash are equal even if their id or name differ, and hashCode
     * matches this rule.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is Endpoint && hash == other.hash
    }

    override fun hashCode(): Int {
        return hash.hashCode()
    }

    override fun toString(): String {
        return String.format("Endpoint{id=%s, hash=%s, name=%s}", id, hash, name)
    }

    enum class Status {
        Available,
        Connected,
        Failed,
        Unavailable;

        val isDiscovered: Boolean
            get() = this == Available || this == Connected
    }

}
