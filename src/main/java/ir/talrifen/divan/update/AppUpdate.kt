package ir.talrifen.divan.update

/** A newer build offered by the update file. */
data class AppUpdate(val versionCode: Int, val versionName: String, val notes: String, val apkUrl: String)
