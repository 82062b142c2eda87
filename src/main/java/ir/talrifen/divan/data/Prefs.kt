/*
 * Stores reader preferences in a private SharedPreferences file, and each property setter persists
 * its value at once through apply().
 */
package ir.talrifen.divan.data

import android.content.Context
import android.content.SharedPreferences

/** Persisted reader preferences and app state. */
class Prefs(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("divan_prefs", Context.MODE_PRIVATE)

    /**
     * Clamped to 0.85–1.6 on both read and write, so a stored out-of-range value still reads
     * within range.
     */
    var fontScale: Float
        get() = p.getFloat("font_scale", 1.0f).coerceIn(0.85f, 1.6f)
        set(v) { p.edit().putFloat("font_scale", v.coerceIn(0.85f, 1.6f)).apply() }

    /**
     * Reads 0 when never saved.
     */
    var lastPoemId: Int
        get() = p.getInt("last_poem_id", 0)
        set(v) { p.edit().putInt("last_poem_id", v).apply() }

    var hafezId: Int
        get() = p.getInt("hafez_id", 0)
        set(v) { p.edit().putInt("hafez_id", v).apply() }
}
