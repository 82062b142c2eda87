/*
 * Wraps an OkHttpClient around a JSON API rooted at base, mapping its responses into poet,
 * category, poem, search and fal models, and streams file downloads. Each catalog method builds a
 * path with query parameters and hands it to the private get, which resolves it, executes the call
 * synchronously, rejects non-2xx codes and runs requireOk before the caller maps arrays. Absent
 * arrays become empty lists, while an absent item object becomes an IOException. Because execute
 * blocks, callers must stay off the Android main thread.
 */
package ir.talrifen.divan.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Thin client of the Divan JSON API (read catalog + search + fal + fetch). */
class DivanApi(private val client: OkHttpClient, private val base: String) {

    /**
     * Nickname falls back to name when blank, so it is empty only if both fields are.
     */
    fun poets(page: Int = 1, limit: Int = 60): List<Poet> {
        val d = get("/poets?limit=$limit&page=$page")
        return d.optJSONArray("items")?.objects().orEmpty().map {
            Poet(it.intOf("id"), it.strOf("name"),
                 it.strOf("nickname").ifBlank { it.strOf("name") },
                 it.strOf("description"), it.intOf("poem_count"), it.intOf("category_count"))
        }
    }

    fun poet(id: Int): Poet {
        // A response without an item object throws an IOException instead of yielding an empty
        // Poet.
        val item = get("/poets/$id").optJSONObject("item") ?: throw IOException("شاعر یافت نشد")
        return Poet(item.intOf("id"), item.strOf("name"),
            item.strOf("nickname").ifBlank { item.strOf("name") },
            item.strOf("description"), item.intOf("poem_count"), item.intOf("category_count"))
    }

    /**
     * Looks the poet up by a fixed path segment rather than a numeric id, then maps it the same
     * way as poet.
     */
    fun poetHafez(): Poet {
        val item = get("/poets/hafez").optJSONObject("item") ?: throw IOException("حافظ یافت نشد")
        return Poet(item.intOf("id"), item.strOf("name"),
            item.strOf("nickname").ifBlank { item.strOf("name") },
            item.strOf("description"), item.intOf("poem_count"), item.intOf("category_count"))
    }

    fun categories(poetId: Int, page: Int = 1, limit: Int = 40) =
        get("/poets/$poetId/categories?limit=$limit&page=$page").optJSONArray("items")
            ?.objects().orEmpty().map {
                Category(it.intOf("id"), it.strOf("title"), it.intOf("poem_count"), it.intOf("child_count"))
            }

    fun categoryPoems(catId: Int, page: Int = 1, q: String = ""): CategoryPage {
        // Child categories are pinned to page 1 with a limit of 40, so any poem page returns at
        // most the first 40 children.
        val cpage = "&cpage=1&climit=40"
        // A blank q omits the parameter entirely; otherwise it is form-encoded, so "a b" is sent
        // as a+b.
        val query = if (q.isBlank()) "" else "&q=${enc(q)}"
        val d = get("/categories/$catId/poems?limit=24&page=$page$cpage$query")
        val poems = d.optJSONArray("items")?.objects().orEmpty().map {
            PoemRef(it.intOf("id"), it.strOf("title"), it.strOf("excerpt"), it.strOf("section_title"), it.intOf("section_id"))
        }
        val children = d.optJSONArray("children")?.objects().orEmpty().map {
            Category(it.intOf("id"), it.strOf("title"), it.intOf("poem_count"), it.intOf("child_count"))
        }
        // A reported page below 1 falls back to the requested one, so a reported 0 with page=3
        // gives 3.
        return CategoryPage(d.strOf("category_title"), d.strOf("poet_nickname"),
            d.intOf("total"), d.intOf("page").let { if (it < 1) page else it }, poems, children,
            d.intOf("children_total"))
    }

    fun poem(id: Int): Poem {
        val item = get("/poems/$id").optJSONObject("item") ?: throw IOException("شعر یافت نشد")
        return parsePoem(item)
    }

    fun fal(): FalDraw {
        val d = get("/fal")
        val poem = d.optJSONObject("item") ?: throw IOException("فال آماده نشد")
        val spin = d.optJSONArray("spin")?.objects().orEmpty().map {
            // When first_line is blank, the spin entry shows its title instead.
            FalSpin(it.intOf("id"), it.strOf("title"), it.strOf("first_line").ifBlank { it.strOf("title") })
        }
        return FalDraw(parsePoem(poem), spin)
    }

    fun search(q: String, poetId: Int, page: Int = 1): SearchPage {
        val d = get("/search?q=${enc(q)}&poet_id=$poetId&page=$page&limit=20")
        val items = d.optJSONArray("items")?.objects().orEmpty().map {
            PoemRef(it.intOf("id"), it.strOf("title"), it.strOf("excerpt"), it.strOf("category_title"),
                it.intOf("category_id"), it.strOf("category_title"))
        }
        val cats = d.optJSONArray("categories")?.objects().orEmpty().map {
            Category(it.intOf("id"), it.strOf("title"), 0, 0)
        }
        // If has_more is absent, optBoolean returns false, which ends paging.
        return SearchPage(items, cats, d.intOf("page").let { if (it < 1) page else it }, d.optBoolean("has_more", false))
    }

    private fun get(path: String): JSONObject {
        // Absolute URLs starting with http pass through unchanged. Otherwise, trailing slashes are
        // trimmed from base so that ".../api/" plus "/poets" joins with a single slash.
        val url = if (path.startsWith("http")) path else base.trimEnd('/') + path
        // use closes the response on every path, including the throws below.
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("خطای شبکه (${resp.code})")
            // JSONObject throws JSONException, not IOException, when the body is not a JSON
            // object, so callers catching only IOException miss that case.
            val json = JSONObject(text); json.requireOk(); return json
        }
    }

    /** Stream a file to [dest], reporting progress 0..1 through [onProgress]. */
    fun download(url: String, dest: File, onProgress: (Float) -> Unit) {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("دانلود ناموفق (${resp.code})")
            val body = resp.body ?: throw IOException("بدنه خالی")
            // contentLength is -1 when the length is unknown, and then onProgress is never called.
            val total = body.contentLength()
            // Creates missing parent directories. outputStream then truncates any existing file at
            // dest.
            dest.parentFile?.mkdirs()
            dest.outputStream().use { out ->
                val buf = ByteArray(16 * 1024)
                var read: Int; var done = 0L
                val input = body.byteStream()
                while (true) {
                    read = input.read(buf)
                    if (read <= 0) break
                    out.write(buf, 0, read); done += read
                    // For example, 8192 of 32768 bytes reports 0.25. coerceIn keeps the value at
                    // or below 1 if more bytes arrive than were announced.
                    if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                }
            }
        }
    }

    private fun parsePoem(o: JSONObject): Poem {
        val verses = o.optJSONArray("verses")?.objects().orEmpty().map {
            Verse(it.intOf("couplet_index"), it.intOf("verse_position"), it.strOf("text"))
        }
        val a = o.optJSONObject("audio")
        // Audio is null when the object is missing or its url is blank, so a non-null clip always
        // has a url.
        val audio = if (a == null || a.strOf("url").isBlank()) null else
            AudioClip(a.strOf("url"), a.strOf("reciter"), a.strOf("license"))
        // Title falls back to heading, and the poet nickname falls back to a fixed literal name.
        return Poem(o.intOf("id"), o.strOf("title").ifBlank { o.strOf("heading") },
            o.intOf("poet_id"), o.strOf("poet_nickname").ifBlank { "حافظ" },
            o.intOf("category_id"), o.strOf("category_title"), o.strOf("plain_text"),
            verses, o.intOf("prev_id"), o.intOf("next_id"), o.strOf("form_label"), o.strOf("first_line"), audio)
    }

    /**
     * Form-encodes with UTF-8, as needed for Persian query text.
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8.name())

    companion object {
        // Reports only whether the active network advertises internet capability, not whether it
        // is validated. It needs the ACCESS_NETWORK_STATE permission.
        fun isOnline(ctx: Context): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
