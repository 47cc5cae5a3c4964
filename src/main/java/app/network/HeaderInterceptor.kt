/*
 * Adds headers to each request that passes through this OkHttp interceptor: a fixed source value
 * and a registration key from the platform info. A language header is added only when the stored
 * registration data carries one.
 */
package app.network

import com.norrovan.core.classes.RegData
import app.datastore.AppDataStore
import app.platform.PlatformInfo
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class HeaderInterceptor(private val appDataStore: AppDataStore, private val platformInfo: PlatformInfo) :
    Interceptor {


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
            .addHeader(
                "x-source",
                "ANDROID"
            )
            .addHeader(
                "regKey",
                platformInfo.source.regKey()
            )
        val regData: RegData? = appDataStore.regData()
        // The lang header is skipped when no registration data is stored or its lang is null, and
        // the request still proceeds without it.
        regData?.lang?.let {
            newRequest.addHeader("lang", it)
        }
        return chain.proceed(newRequest.build())
    }
}
