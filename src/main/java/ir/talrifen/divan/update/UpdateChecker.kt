/*
 * Checks a JSON update file for a newer build, downloads the apk through DivanApi and hands it to
 * the system installer. fetch makes a blocking call, so it belongs off the main thread.
 */
package ir.talrifen.divan.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import ir.talrifen.divan.BuildConfig
import ir.talrifen.divan.DivanApp
import ir.talrifen.divan.data.DivanApi
import ir.talrifen.divan.data.intOf
import ir.talrifen.divan.data.strOf
import java.io.File
import java.io.IOException
import okhttp3.Request
import org.json.JSONObject

object UpdateChecker {
    /** Reads the update file; only a build newer than this one, with an apk to fetch, is offered. */
    fun fetch(): AppUpdate? {
        // execute runs the request synchronously on the calling thread, and use closes the
        // response afterwards.
        val text = DivanApp.instance.client.newCall(Request.Builder().url(DivanApp.updateJson).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("خطای شبکه (${resp.code})")
            // A missing body becomes an empty string, which the JSONObject constructor rejects
            // with an exception.
            resp.body?.string().orEmpty()
        }
        val o = JSONObject(text)
        val update = AppUpdate(o.intOf("version_code"), o.strOf("version_name"), o.strOf("notes"), o.strOf("apk_url"))
        // If this build's VERSION_CODE is 12, a file saying 13 with an apk_url is returned; a file
        // saying 12, or 13 with a blank url, gives null.
        return update.takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.apkUrl.isNotBlank() }
    }

    fun download(api: DivanApi, file: File, url: String, onProgress: (Float) -> Unit) =
        api.download(url, file, onProgress)

    /** Hands the downloaded apk to the system installer through the app's FileProvider. */
    fun install(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content uri, and NEW_TASK allows starting
            // from a context that is not an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
