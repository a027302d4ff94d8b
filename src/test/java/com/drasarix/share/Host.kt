package com.drasarix.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The host's part of a run, done the way Android and a user at the phone would do it. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Background tasks run as soon as they are started; their results still come through the main looper. */
    fun boot() {
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // A phone always has an android id
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c3d9b7f2e61")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun launchMain(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /** Answers each permission request in turn as a user tapping Allow, or Deny where [allow] says so; returns them in order. */
    fun answerPermissions(activity: Activity, allow: (String) -> Boolean = { true }): List<String> {
        val asked = ArrayList<String>()
        while (true) {
            idle()
            val request = shadowOf(activity).peekNextStartedActivityForResult()?.intent
            if (request?.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return asked
            shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).nextStartedActivity
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            asked.addAll(names)
            val results = IntArray(names.size) {
                if (allow(names[it])) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            names.filterIndexed { i, _ -> results[i] == PackageManager.PERMISSION_GRANTED }
                    .forEach { shadowOf(app).grantPermissions(it) }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        }
    }

    /** Starts the activity [from] asked Android to start, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started $intent" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Taps the button [buttonId] on [from] and starts the activity it asks for. */
    fun <T : Activity> tap(from: Activity, buttonId: Int, type: Class<T>): T {
        from.findViewById<View>(buttonId).performClick()
        return follow(from, type).also { idle() }
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** A phone's content provider: rows in an in-memory SQLite table, queried with the caller's own selection and order. */
class TableProvider(columns: List<String>, rows: List<List<Any?>>) : android.content.ContentProvider() {
    private val db = android.database.sqlite.SQLiteDatabase.create(null)

    init {
        // Typed as the phone's tables are, so '1' matches 1 and numbers sort as numbers
        db.execSQL("CREATE TABLE t (${columns.mapIndexed { i, c -> c + if (rows.firstOrNull()?.get(i) is Number) " INTEGER" else " TEXT" }.joinToString()})")
        for (row in rows) db.insert("t", null, android.content.ContentValues().apply {
            columns.forEachIndexed { i, column ->
                when (val value = row[i]) {
                    null -> putNull(column)
                    is Long -> put(column, value)
                    is Int -> put(column, value)
                    else -> put(column, value.toString())
                }
            }
        })
    }

    /** Answers queries under [authority] from now on. */
    fun register(authority: String) = org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(authority, this)

    override fun onCreate() = true
    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            db.query("t", projection, selection, args, null, null, sort)
    override fun getType(uri: android.net.Uri): String? = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
}
