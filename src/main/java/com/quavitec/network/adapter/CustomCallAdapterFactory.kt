/*
 * Gives Retrofit a call adapter for methods that return `Response<ResponseBody>`. `get` returns
 * null for any other return type, so Retrofit moves on to the next factory. For a matching method,
 * `adapt` runs the call synchronously with `execute`, which blocks the calling thread until the
 * response arrives.
 */
package com.quavitec.network.adapter

import com.quavitec.common.utils.LogUtils

import com.quavitec.network.R

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit

class CustomCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        LogUtils.e("[CustomCallAdapterFactory]", "[get]: return type ${getRawType(returnType)} $returnType")
        if(getRawType(returnType) != Response::class.java) return null
        LogUtils.e("[CustomCallAdapterFactory]", "[get]: parameter type ${getParameterUpperBound(0,returnType as ParameterizedType)}")
        if(getParameterUpperBound(0,returnType) != ResponseBody::class.java) return null
        return object : CallAdapter<R, Response<*>?> {
            override fun responseType(): Type {
                return ResponseBody::class.java
            }

            override fun adapt(call: Call<R?>): Response<*>? {
                return call.execute()
            }

        }
    }
}
