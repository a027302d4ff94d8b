/*
 * Runs the shared collection's load() off the main thread through AsyncTask, returning 0.
 */
package com.drasarix.connect.endpoints

import android.os.AsyncTask

class EndpointLoader : AsyncTask<Int, Int, Int>() {

    override fun doInBackground(vararg params: Int?): Int {
        EndpointCollection.instance.load()
        return 0
    }

    override fun onPostExecute(result: Int?) {
    }
}
