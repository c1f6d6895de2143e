package com.quavitec.network

import com.quavitec.common.livedata.StateLiveData
import com.quavitec.network.bean.RequestResult
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NetRepositoryTest : NetTestBase() {
    @Test
    fun queryRequestDeliversLoadingThenSuccessAndFlowSuccess() = runBlocking {
        wire()
        val liveData = StateLiveData<Echo>()
        val states = liveData.record()

        repository.requestByQuery2(liveData, api::query2, "1", "two", Echo::class.java)
        idleMain()

        assertEquals(listOf(StateLiveData.State.LOADING, StateLiveData.State.SUCCESS), states.map { it.state.state })
        assertEquals("a=1&b=two", states[1].data!!.query)
        val results = repository.requestByQuery2(api::query2, "3", "four", Echo::class.java).toList()
        assertEquals("a=3&b=four", (results.single() as RequestResult.Success).data.query)
    }
}
