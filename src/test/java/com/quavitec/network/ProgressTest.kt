/*
 * Checks that upload and download report progress to a callback registered per URL, rising to 100.
 * Reports go into a synchronized list that assertRoseTo100 inspects after each request ends. The
 * download test also checks the written bytes, the returned path and that the callback is removed
 * afterwards, then repeats with a chunked body.
 */
package com.quavitec.network

import androidx.lifecycle.Observer
import com.quavitec.common.livedata.StateLiveData
import com.quavitec.network.bean.RequestResult
import java.io.File
import java.util.Collections
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressTest : NetTestBase() {
    private val progress = Collections.synchronizedList(mutableListOf<Int>())
    private val callback = Observer<Int> { progress.add(it) }

    /**
     * Needs more than two reports, each strictly above the previous and the last equal to 100;
     * [12, 40, 100] passes while [100] or [50, 50, 100] fail.
     */
    private fun assertRoseTo100() {
        assertTrue(progress.toString(), progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b })
        assertEquals(100, progress.last())
    }

    @Test
    fun uploadReportsProgressToTheAddedCallback() = runBlocking {
        wire()
        val file = File.createTempFile("upload", ".bin").apply { writeBytes(ByteArray(FILE_SIZE)) }
        // Keyed by the exact URL the upload is posted to, registered before the request starts.
        OkHttpClient.ClientHolder.addProgressCallback(server.url("/echo").toString(), callback)
        val liveData = StateLiveData<Echo>()
        val states = liveData.record()

        repository.requestUploadFile(liveData, api::upload,
            MultipartBody.Part.createFormData("file", "a.bin", file.asRequestBody()), Echo::class.java)
        // Delivers the posted states before the last one is checked.
        idleMain()

        assertEquals(StateLiveData.State.SUCCESS, states.last().state.state)
        assertRoseTo100()
    }

    @Test
    fun downloadWritesTheFileReportsProgressAndAnswersItsPath() = runBlocking {
        wire()
        val file = File.createTempFile("download", ".bin")
        val url = server.url("/file").toString()

        // The callback is passed with the URL here rather than registered beforehand.
        val result = repository.requestDownloadFile(api::download, callback, url, file).single()

        assertEquals(RequestResult.Success(file.absolutePath), result)
        assertArrayEquals(ByteArray(FILE_SIZE) { it.toByte() }, file.readBytes())
        assertRoseTo100()
        // Once the download finishes, no callback stays registered for its URL.
        assertNull(OkHttpClient.ClientHolder.getProgressCallback(url))

        // Clears earlier reports so only the chunked download's reports are compared; the same
        // file is written again.
        progress.clear()
        repository.requestDownloadFile(api::download, callback, server.url("/chunked").toString(), file).single()
        // A chunked body has no length, so only its end is reported.
        assertEquals(listOf(100), progress)
    }
}
