package com.quavitec.network

import com.quavitec.network.bean.RequestResult
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiManagerTest : NetTestBase() {
    @Test
    fun plainResponseMethodWorksInAFlowRequestBesideSuspendOnes() = runBlocking {
        wire()

        val plain = repository.requestByQuery1({ a -> api.plain(a) }, "plain", Echo::class.java).single()
        val suspended = repository.requestByFormData1(api::form1, "suspended", Echo::class.java).single()

        assertEquals("a=plain", (plain as RequestResult.Success).data.query)
        assertEquals("a=suspended", (suspended as RequestResult.Success).data.body)
    }
}
