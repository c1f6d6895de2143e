/*
 * Checks which base URL a request is sent to and how base URLs are saved, replaced and persisted,
 * using two mock servers that share one dispatcher. The routing test seeds three base URLs (other
 * at time 1, server at time 2, other flagged "files" at time 3) and reads back which server
 * received each path. The saving test drives ClientHolder directly and ends by waiting for the
 * list to reach DataStore. The last test pins how UrlBean normalises URLs and what its equality
 * compares.
 */
package com.quavitec.network

import com.bdtd.datastore.DataStoreUtils
import com.quavitec.network.bean.UrlBean
import com.quavitec.network.config.OkHttpConfig
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BaseUrlTest : NetTestBase() {
    @Test
    fun requestGoesToTheNewestMainBaseUrlOrTheFlagsOrStaysWithModifyFalse() = runBlocking {
        // Shares the fixture's dispatcher, so either server answers every path the same way and
        // only the receiving server differs.
        val other = MockWebServer().apply { dispatcher = server.dispatcher }
        wire(baseUrls = arrayListOf(
            UrlBean(other.url("/").toString(), 1L, null),
            UrlBean(server.url("/").toString(), 2L, null),
            UrlBean(other.url("/").toString(), 3L, "files"),
        ))

        // Each triple is request URL, "url" header and "modify" header; a null header is left off
        // the request.
        for ((url, flag, modify) in listOf(
            Triple(other.url("/main").toString(), null, null),
            Triple(server.url("/flagged").toString(), "files", null),
            Triple(other.url("/kept").toString(), null, "false"),
        )) {
            // single() suspends until the one result arrives, so the requests reach the servers in
            // this order.
            repository.requestByQuery0({ api.get(url, flag, modify) }, Echo::class.java).single()
        }

        // The request was aimed at other, yet server received it: with no headers it goes to the
        // newest unflagged base URL, server at time 2.
        assertEquals("/main", server.takeRequest().path)
        // other takes requests in arrival order, so the flagged request comes before the kept one.
        val flagged = other.takeRequest()
        assertEquals("/flagged", flagged.path)
        // The flag header selects the "files" base URL and does not reach the server.
        assertNull(flagged.getHeader("url"))
        // modify "false" keeps the request on the URL it was given.
        assertEquals("/kept", other.takeRequest().path)
        other.shutdown()
    }

    @Test
    fun savingBaseUrlsUpdatesInsertsReplacesAndRefusesThenPersists() {
        wire(baseUrls = arrayListOf(UrlBean("a.test:1", 1L, null)))
        val holder = OkHttpClient.ClientHolder
        // Sleeps 5 ms before each save so every save gets a later savedTime than the one before.
        val save = { url: String, flag: String? -> Thread.sleep(5); holder.saveNewBaseUrl(url, flag) }

        // Re-saving the same main URL keeps a single entry and only raises its savedTime above the
        // seeded 1.
        holder.saveNewMainBaseUrl("a.test:1")
        assertTrue(OkHttpClient.baseUrlList.single().savedTime > 1L)
        save("b.test:2", null)
        assertEquals("http://b.test:2/", holder.mainBaseUrl!!.baseUrl)
        // f.test:3 and then g.test:4 share the "files" flag, so the second replaces the first
        // instead of adding an entry.
        save("f.test:3", "files")
        save("g.test:4", "files")
        // Strips scheme and trailing slash so the stored entries compare as plain host:port.
        assertEquals(listOf("a.test:1", "b.test:2", "g.test:4"), OkHttpClient.baseUrlList.map { it.baseUrl.removePrefix("http://").trimEnd('/') })
        assertEquals("http://g.test:4/", holder.getBaseUrlByFlag("files")!!.baseUrl)
        // A URL already held without a flag is refused under a flag.
        assertThrows(IllegalArgumentException::class.java) { holder.saveNewBaseUrl("b.test:2", "files") }

        // Persistence is asynchronous, and awaitTrue gives up silently after its deadline, so the
        // check is repeated as an assertion on the next line.
        awaitTrue { DataStoreUtils.instance.getValue(OkHttpConfig.KEY_PREFERENCE_BASE_URL, "").contains("g.test:4") }
        assertTrue(DataStoreUtils.instance.getValue(OkHttpConfig.KEY_PREFERENCE_BASE_URL, "").contains("g.test:4"))
    }

    @Test
    fun urlBeanNormalisesItsUrlAndIgnoresSavedTimeInEquality() {
        // The third argument may be a Boolean choosing http or https, or a String flag.
        assertEquals("http://a.test:1/", UrlBean("a.test:1", 0L, false).baseUrl)
        // An existing trailing slash is not doubled.
        assertEquals("https://a.test:1/", UrlBean("a.test:1/", 0L, true).baseUrl)
        assertEquals("http://a.test:1/", UrlBean("http://a.test:1/", 0L, false).baseUrl)
        // The empty URL fails only once baseUrl is read.
        assertThrows(IllegalArgumentException::class.java) { UrlBean("", 0L, false).baseUrl }
        assertEquals(UrlBean("a.test:1", 1L, "x"), UrlBean("a.test:1", 2L, "x"))
        assertNotEquals(UrlBean("a.test:1", 1L, "x"), UrlBean("a.test:1", 1L, "y"))
        assertNotEquals(UrlBean("a.test:1", 1L, false), UrlBean("a.test:1", 1L, true))
    }
}
