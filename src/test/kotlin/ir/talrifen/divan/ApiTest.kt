/*
 * Exercises DivanApi against MockWebServer. Each test queues canned answers, makes its calls in
 * the same order, and checks both the parsed values and the request path the server received. The
 * tests cover lenient field reading, query building, error mapping, download progress and the
 * online check through Robolectric's network shadows.
 */
package ir.talrifen.divan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import ir.talrifen.divan.data.DivanApi
import java.io.File
import java.io.IOException
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** DivanApi's rules, each against the answer a server could give. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = MockWebServer()
    /**
     * The base ends in /api/, so every recorded path starts with /api/.
     */
    private val api = DivanApi(OkHttpClient(), server.url("/api/").toString())

    /**
     * Queues a 200 answer; each call consumes the next queued answer in order.
     */
    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    @After
    fun stop() = server.shutdown()

    @Test
    fun readersAreTolerantAndFallBack() {
        // A string id is parsed to 7, the empty nickname takes the name, and both the null and the
        // non-numeric counts become 0.
        answer("""{"items":[{"id":"7","name":"سعدی","nickname":"","poem_count":null,"category_count":"x"}]}""")
        val poet = api.poets().single()
        assertEquals(listOf(7, "سعدی", 0, 0), listOf(poet.id, poet.nickname, poet.poemCount, poet.categoryCount))
        // Poets are requested with limit 60 and page 1 by default.
        assertEquals("/api/poets?limit=60&page=1", server.takeRequest().path)
        answer("{}")
        // An answer with no items yields an empty list rather than an error.
        assertTrue(api.poets().isEmpty())

        // heading stands in for a missing title, a blank poet_nickname takes the default nickname,
        // and audio with an empty url reads as null.
        answer("""{"item":{"id":5,"heading":"سرآغاز","poet_nickname":" ","audio":{"url":""},"verses":[]}}""")
        val poem = api.poem(5)
        assertEquals(listOf("سرآغاز", "حافظ"), listOf(poem.title, poem.poetNickname))
        assertNull(poem.audio)

        // The fal answer pairs the drawn poem with a spin list, and an empty first_line falls back
        // to that entry's title.
        answer("""{"item":{"id":1,"audio":{"url":"http://a/1.wav","reciter":"ر","license":"L"}},"spin":[{"id":2,"title":"غزل ۲","first_line":""}]}""")
        val draw = api.fal()
        assertEquals("http://a/1.wav", draw.poem.audio!!.url)
        assertEquals("غزل ۲", draw.spin.single().firstLine)
    }

    @Test
    fun pagesAndQueriesAreSentAndRead() {
        // Numbers sent as strings are parsed, and a page of 0 in the answer is reported as the
        // requested page 2.
        answer("""{"category_title":"غزلیات","total":"30","page":0,"items":[{"id":1,"title":"غ","section_id":"10"}],"children":[{"id":11,"title":"ملحقات","poem_count":2,"child_count":0}]}""")
        val page = api.categoryPoems(10, 2, "دل")
        assertEquals(listOf(2, 30, 10, 11), listOf(page.page, page.total, page.items.single().sectionId, page.children.single().id))
        // A non-blank query is sent percent-encoded as q, and child paging always goes as cpage=1
        // and climit=40.
        assertEquals("/api/categories/10/poems?limit=24&page=2&cpage=1&climit=40&q=%D8%AF%D9%84", server.takeRequest().path)
        answer("{}")
        // A blank query is left out of the path.
        api.categoryPoems(10, 1, "  ")
        assertEquals("/api/categories/10/poems?limit=24&page=1&cpage=1&climit=40", server.takeRequest().path)

        answer("""{"items":[{"id":3,"title":"غ","category_id":10,"category_title":"غزلیات"}],"categories":[{"id":10,"title":"غزلیات","poem_count":9}],"has_more":true}""")
        val found = api.search("جان ما", 0)
        // The space in the search text is encoded as +, poet_id is sent even when it is 0, and
        // page 1 and limit 20 follow.
        assertEquals("/api/search?q=%D8%AC%D8%A7%D9%86+%D9%85%D8%A7&poet_id=0&page=1&limit=20", server.takeRequest().path)
        assertEquals(listOf(1, true, "غزلیات", 0), listOf(found.page, found.hasMore, found.items.single().categoryTitle, found.categories.single().poemCount))
    }

    @Test
    fun failuresAreRaised() {
        // A non-2xx status becomes an IOException carrying the code.
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        assertEquals("خطای شبکه (500)", assertThrows(IOException::class.java) { api.poets() }.message)
        // When ok is false and an error message is present, an IllegalStateException with that
        // message is thrown; without a message, the answer is read normally.
        answer("""{"ok":false,"error":"سرور خسته است"}""")
        assertEquals("سرور خسته است", assertThrows(IllegalStateException::class.java) { api.poets() }.message)
        answer("""{"ok":false,"items":[]}""")
        assertTrue(api.poets().isEmpty())
        // A null item or a missing one ends in an IOException.
        answer("""{"ok":true,"item":null}""")
        assertEquals("شاعر یافت نشد", assertThrows(IOException::class.java) { api.poet(9) }.message)
        answer("{}")
        assertEquals("حافظ یافت نشد", assertThrows(IOException::class.java) { api.poetHafez() }.message)
        answer("{}")
        assertThrows(IOException::class.java) { api.fal() }
    }

    @Test
    fun downloadReportsProgressWhenTheLengthIsKnown() {
        // The target sits in directories that do not exist yet, so download must create them.
        val dest = File(Files.createTempDirectory("dl").toFile(), "a/b.apk")
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(40000) { 1 })))
        val seen = mutableListOf<Float>()
        api.download(server.url("/f.apk").toString(), dest) { seen += it }
        assertEquals(40000L, dest.length())
        assertEquals(1f, seen.last())
        // When the length is known, progress rises strictly and ends at exactly 1.
        assertTrue(seen.zipWithNext().all { (a, b) -> a < b } && seen.first() < 1f)

        // A chunked body has no length, so no progress is reported; the same file is overwritten
        // to 5000 bytes rather than appended to.
        server.enqueue(MockResponse().setChunkedBody("x".repeat(5000), 1000))
        seen.clear()
        api.download(server.url("/f.apk").toString(), dest) { seen += it }
        assertEquals(5000L, dest.length())
        assertTrue(seen.isEmpty())

        // A 404 raises an IOException carrying the status.
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("دانلود ناموفق (404)", assertThrows(IOException::class.java) {
            api.download(server.url("/f.apk").toString(), dest) {}
        }.message)
    }

    @Test
    fun isOnlineFollowsTheActiveNetwork() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Registers capabilities without INTERNET for the active network, so the first check
        // reports offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertFalse(DivanApi.isOnline(ctx))
        // Adding INTERNET to the same capabilities afterwards flips the result, so isOnline reads
        // them at call time.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertTrue(DivanApi.isOnline(ctx))
        // With no active network info, isOnline reports offline even though the capabilities still
        // include INTERNET.
        @Suppress("DEPRECATION") shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(DivanApi.isOnline(ctx))
    }
}
