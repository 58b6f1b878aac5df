package io.guard.luna.callScreening.infrastructures.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Thin OkHttp-backed HTTP client.
 *
 * All requests are dispatched on [Dispatchers.IO] and return null on any
 * non-2xx response or a missing body; IO failures are propagated to the caller.
 */
class HttpClient(
    baseUrl: String,
    defaultHeaders: Map<String, String> = emptyMap(),
) {
    private val tag = "CallScreening/HttpClient"
    private val baseHttpUrl = baseUrl.trimEnd('/')

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val builder = chain.request().newBuilder()
                defaultHeaders.forEach { (k, v) -> builder.addHeader(k, v) }
                return chain.proceed(builder.build())
            }
        })
        .build()

    /**
     * POSTs [body] to [path] and returns the response body as a string,
     * or null on any non-2xx response or a missing body.
     */
    suspend fun post(path: String, body: String): String? = withContext(Dispatchers.IO) {
        val url = "$baseHttpUrl/${path.trimStart('/')}"
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        Log.i(tag, "[Call Screening] request [POST] $url")
        client.newCall(request).execute().use { response ->
            Log.i(tag, "[Call Screening] response [POST] $url${response.code}")

            if (response.isSuccessful) response.body?.string() else null
        }
    }
}
