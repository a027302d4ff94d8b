/*
 * Reports named events and failures to both Crashlytics Answers and Firebase Analytics. The
 * companion's fail and event copy every map entry into a CustomEvent and a Bundle, log the
 * CustomEvent, then pass the Bundle to the private instance method. That method tags the Bundle
 * with a category ("fail" or "event") and the id before logging it to Firebase. Any Exception
 * thrown while reporting is swallowed, so callers are not interrupted.
 */
package com.drasarix.share.util

import android.os.Bundle
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.analytics.FirebaseAnalytics
import com.drasarix.profile.Profile

// trace internal events and failures
class FLog {
    companion object {
        val instance = FLog()

        /**
         * "Reason" is added before the map entries, so a data key named "Reason" replaces it in
         * the Bundle.
         */
        fun fail(id: String, reason: String, data: Map<String, String> = mapOf()) {
            try {
                val e = CustomEvent(id)
                e.putCustomAttribute("Reason", reason)

                val bundle = Bundle()
                bundle.putString("Reason", reason)
                for (k in data.keys) {
                    bundle.putString(k, data[k])
                    e.putCustomAttribute(k, data[k])
                }

                Answers.getInstance().logCustom(e)

                instance.event("fail", id, bundle)
            } catch (e: Exception) { }
        }
        fun event(id: String, data: Map<String, String> = mapOf()) {
            try {
                val e = CustomEvent(id)
                val bundle = Bundle()
                for (k in data.keys) {
                    bundle.putString(k, data[k])
                    e.putCustomAttribute(k, data[k])
                }
                Answers.getInstance().logCustom(e)

                instance.event("event", id, bundle)
            } catch (e: Exception) { }
        }
    }

    /**
     * ITEM_CATEGORY and ITEM_ID are written after the caller's entries, so they replace any
     * same-named keys from data.
     */
    private fun event(type: String, id: String, params: Bundle) {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(Profile.context)
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        mFirebaseAnalytics.logEvent(id, params)
    }

}
