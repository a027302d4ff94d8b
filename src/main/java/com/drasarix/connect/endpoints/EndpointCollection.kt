/*
 * Keeps one shared registry of Endpoint objects keyed by hash, plus a list giving each hash a
 * stable position and a second map keyed by id. load() reads the saved hash list from a private
 * app file and rebuilds each endpoint through Endpoint.loadEndpoint. Every add() rewrites that
 * file with the full key set, while ids set through setEndpointId live only in memory.
 */
package com.drasarix.connect.endpoints

import android.content.Context
import android.util.Log
import com.drasarix.profile.Profile
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class EndpointCollection private constructor() {
    private val endpoints = hashMapOf<String, Endpoint>()
    private val endpointIds = hashMapOf<String, Endpoint>()
    /**
     * Holds each hash once, in first-add order; add() keeps it in step with endpoints, which is
     * what lets get(idx) use !!.
     */
    private val indices = ArrayList<String>()
    var isLoaded = false
        private set

    operator fun get(hash: String) = endpoints[hash]
    operator fun get(idx: Int) = endpoints[indices[idx]]!!
    fun getById(id: String) = endpointIds[id]
    val size: Int get() = indices.size

    companion object {
        val instance = EndpointCollection()
    }

    fun add(endpoint: Endpoint) {
        // Re-adding a known hash replaces the object but keeps its position, so size does not
        // grow.
        if (!endpoints.containsKey(endpoint.hash))
            indices.add(endpoint.hash)
        endpoints[endpoint.hash] = endpoint
        save()
    }

    fun setEndpointId(endpoint: Endpoint, id: String) {
        // Drops the mapping under the old id first, so the endpoint is reachable only by its new
        // id.
        if (endpointIds.containsKey(endpoint.id))
            endpointIds.remove(endpoint.id)
        endpoint.id = id
        endpointIds[endpoint.id] = endpoint
    }

    fun load() {
        // Without a context it returns before setting isLoaded, so a later call can still load;
        // once set, a failed read is not retried.
        val context = Profile.context ?: return
        if (isLoaded) return
        isLoaded = true
        try {
            val fin = context.openFileInput("peer_list.bin")
            val endpointsList = fin.use { ObjectInputStream(it).readObject() } as? ArrayList<String>

            if (endpointsList != null) {
                for (hash in endpointsList) {
                    val endpoint = Endpoint.loadEndpoint(hash)
                    if (endpoint != null)
                        add(endpoint)
                }
            }
        } catch (e: IOException) {
            Log.d("Endpoint list Error", e.toString())
        }
    }

    private fun save() {
        val context = Profile.context
        if (context != null) {
            try {
                context.openFileOutput("peer_list.bin", Context.MODE_PRIVATE).use { fout ->
                    val oout = ObjectOutputStream(fout)

                    val list = ArrayList<String>(endpoints.keys)
                    oout.writeObject(list)
                    oout.flush()
                }
            } catch (e: IOException) {
                Log.d("Endpoint list Error", e.toString())
            }
        }
    }

    fun reset() {
        for (endpoint in endpoints.values)
            endpoint.reset()
    }

}
