/*
 * Holds the app-wide HTTP client and the API object, both built lazily on first use, and the
 * companion exposes the running instance and the server addresses.
 */
package ir.talrifen.divan

import android.app.Application
import ir.talrifen.divan.data.DivanApi
import okhttp3.OkHttpClient

class DivanApp : Application() {
    /** One client for the whole app, API and update check alike. */
    val client by lazy { OkHttpClient() }
    val api by lazy { DivanApi(client, apiBase) }

    override fun onCreate() {
        super.onCreate()
        // Set here, so reading instance before onCreate has run throws.
        instance = this
    }

    companion object {
        lateinit var instance: DivanApp
            private set

        /** JVM system properties that point the app at another server; unset, BuildConfig's values stand. */
        val apiBase: String get() = System.getProperty("divan.api") ?: BuildConfig.API_BASE
        val updateJson: String get() = System.getProperty("divan.update") ?: BuildConfig.UPDATE_JSON
    }
}
