package com.quavitec.common.livedata

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer

/**
 * An Observer of request states whose onChanged the app writes; each postValue calls it once, on
 * the main thread.
 */
abstract class StateObserver<T> : Observer<StateLiveData.StateData<T>> {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun postValue(state: StateLiveData.State) {
        postValue(state, null, null)
    }

    fun postValue(state: StateLiveData.State, msg: String?) {
        postValue(state, msg, null)
    }

    fun postValue(state: StateLiveData.State, data: T?) {
        postValue(state, null, data)
    }

    /**
     * data is forwarded erased by the library, so it is cast to T here.
     */
    @Suppress("UNCHECKED_CAST")
    fun postValue(state: StateLiveData.State, msg: String?, data: Any?) {
        val stateData = StateLiveData.StateData(StateLiveData.StateMsg(state, msg), data as T?)
        mainHandler.post { onChanged(stateData) }
    }
}
