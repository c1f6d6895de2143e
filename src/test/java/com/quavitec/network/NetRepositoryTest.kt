/*
 * Checks NetRepository's request methods from the caller's side: the observer forms post LOADING
 * and then SUCCESS or ERROR to a StateLiveData or StateObserver, the Flow forms emit one
 * RequestResult, and each kind of parameter reaches the server, as the echo shows.
 */
package com.quavitec.network

import androidx.lifecycle.Observer
import com.quavitec.common.livedata.StateLiveData
import com.quavitec.common.livedata.StateObserver
import com.quavitec.network.bean.RequestFailedResult
import com.quavitec.network.bean.RequestResult
import java.io.File
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NetRepositoryTest : NetTestBase() {
    private val success = StateLiveData.State.SUCCESS

    @Test
    fun queryRequestDeliversLoadingThenSuccessAndFlowSuccess() = runBlocking {
        wire()
        val liveData = StateLiveData<Echo>()
        // Recording starts before the request, so the LOADING state is caught too.
        val states = liveData.record()

        repository.requestByQuery2(liveData, api::query2, "1", "two", Echo::class.java)
        // States are posted to the main looper, so none arrive until it is run.
        idleMain()

        assertEquals(listOf(StateLiveData.State.LOADING, success), states.map { it.state.state })
        assertEquals("a=1&b=two", states[1].data!!.query)
        val results = repository.requestByQuery2(api::query2, "3", "four", Echo::class.java).toList()
        assertEquals("a=3&b=four", (results.single() as RequestResult.Success).data.query)
    }

    @Test
    fun eachKindOfObserverRequestReachesTheServerWithItsValues() = runBlocking {
        wire()
        val liveData = StateLiveData<Echo>()
        val states = liveData.record()
        val file = File.createTempFile("upload", ".txt").apply { writeText("file text") }

        repository.requestByQueryMap(liveData, api::queryMap, mapOf("q" to 1), Echo::class.java)
        repository.requestByFormDataMap(liveData, api::formMap, mapOf("f" to "v w"), Echo::class.java)
        repository.requestByBody(liveData, api::body, mapOf("k" to "v", "n" to null), Echo::class.java)
        repository.requestByBody(liveData, api::model, User("7", "Ada"), Echo::class.java)
        repository.requestUploadFile(liveData, api::upload,
            MultipartBody.Part.createFormData("file", "a.txt", file.asRequestBody()), Echo::class.java)
        idleMain()

        // Taking only the SUCCESS states keeps the requests' order: queryMap, formMap, map body,
        // model, upload.
        val echoes = states.filter { it.state.state == success }.map { it.data!! }
        assertEquals(listOf("q=1", null, null, null, null), echoes.map { it.query })
        // The GET sends an empty body, the form encodes the space as %20, the null map entry is
        // left out of the JSON, and the model is written field by field.
        assertEquals(listOf("", "f=v%20w", """{"k":"v"}""", """{"id":"7","name":"Ada"}"""), echoes.take(4).map { it.body })
        assertEquals(true, echoes[4].body.contains("filename=\"a.txt\"") && echoes[4].body.contains("file text"))
        // Skips the queryMap and formMap requests, so the third recorded one, the map body, is the
        // one checked.
        repeat(2) { server.takeRequest() }
        assertEquals("application/json; charset=utf-8", server.takeRequest().getHeader("Content-Type"))
    }

    @Test
    fun stateObserverGetsSuccessAndErrorStates() = runBlocking {
        wire()
        val seen = mutableListOf<StateLiveData.StateData<Echo>>()
        val observer = object : StateObserver<Echo>() {
            override fun onChanged(value: StateLiveData.StateData<Echo>) {
                seen.add(value)
            }
        }

        repository.requestByQuery2(observer, api::query2, "1", "2", Echo::class.java)
        repository.requestByQuery0(observer, { api.get("refused") }, Echo::class.java)
        repository.requestByQuery0(observer, { api.get("missing") }, Echo::class.java)
        repository.requestByQuery0(observer, { api.get("created") }, Echo::class.java)
        idleMain()

        // Each request posts LOADING first; the test expects ERROR for "/created", whose HTTP
        // status is 201 although its envelope code is 200.
        assertEquals(listOf("LOADING", "SUCCESS", "LOADING", "ERROR", "LOADING", "ERROR", "LOADING", "ERROR"),
            seen.map { it.state.state.name })
        assertEquals(null, seen[7].data)
        // The error message is the envelope's msg for "refused" and the raw body text for the 404
        // of "missing".
        assertEquals(listOf("a=1&b=2", "refused", "no such page"), listOf(seen[1].data!!.query, seen[3].state.msg, seen[5].state.msg))
    }

    @Test
    fun stringResultsCarryNoDataWhileLoadingOrFailing() = runBlocking {
        wire()
        val liveData = StateLiveData<String>()
        val states = liveData.record()

        // The query rides in the @Url string; "/text" sends the query itself back as a String.
        repository.requestByQuery1(liveData, { a -> api.get("text?a=$a") }, "words", String::class.java)
        repository.requestByQuery0(liveData, { api.get("refused") }, String::class.java)
        idleMain()

        // Only SUCCESS carries data; both LOADING states and the ERROR carry null.
        assertEquals(listOf(null, "a=words", null, null), states.map { it.data })
    }

    @Test
    fun anyOtherObserverIsRefusedBeforeARequest() {
        wire()

        // A plain Observer is refused with this message, and a requestCount of 0 shows this
        // happens before any call.
        val error = assertThrows(RuntimeException::class.java) {
            runBlocking { repository.requestByQuery0(Observer<Any> {}, { api.get("echo") }, Echo::class.java) }
        }

        assertEquals("observer is must be StateLiveData or StateObserver", error.message)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun flowErrorsKeepTheirCodeAndText() = runBlocking {
        wire()

        val results = listOf(
            repository.requestByQuery0({ api.get("missing") }, Echo::class.java).single(),
            repository.requestByQuery0({ api.get("refused") }, Echo::class.java).single(),
        )
        // wildcardMap differs from queryMap only in lacking @JvmSuppressWildcards, and the test
        // expects error code 491 for it.
        val wildcard = repository.requestByQueryMap(api::wildcardMap, mapOf("q" to 1), Echo::class.java).single()

        // The 404 keeps its HTTP code and body text; the refused envelope gives its own code 500
        // and msg.
        assertEquals(listOf(RequestFailedResult(404, "no such page"), RequestFailedResult(500, "refused")),
            results.map { (it as RequestResult.Error).requestFailedResult })
        assertEquals(491, (wildcard as RequestResult.Error).requestFailedResult.errCode)
    }
}
