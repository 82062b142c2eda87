package ir.talrifen.divan.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tolerant JSON readers. Numbers may also arrive as strings; missing, null or
 * unparsable values read as 0 / "" instead of crashing.
 */
fun JSONObject.intOf(key: String): Int {
    if (!has(key) || isNull(key)) return 0
    return when (val v = opt(key)) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull() ?: 0
        else -> optInt(key, 0)
    }
}

/**
 * A missing key also counts as null here, so it reads as "".
 */
fun JSONObject.strOf(key: String): String =
    if (isNull(key)) "" else optString(key, "")

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONObject.requireOk() {
    // Throws only when "ok" is not true and an "error" key is present; a body with neither key
    // passes silently.
    if (!optBoolean("ok", false) && has("error")) {
        error(optString("error", "پاسخ نامعتبر"))
    }
}
