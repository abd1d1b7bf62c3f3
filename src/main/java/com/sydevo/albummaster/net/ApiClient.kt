/*
 * Sets up one OkHttpClient shared by Retrofit and, through AlbumApp, by Glide, plus the Retrofit
 * service built on it. The interceptor reads the host property on every request, so the target can
 * change while the app runs.
 */
package com.sydevo.albummaster.net

import com.google.gson.JsonObject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

/** The fusion service's answer: code 6000 carries the result image as base64 in records. */
class ProcessResult(val code: Int, val msg: String?, val records: String?)

interface ApiService {
    @Streaming
    @GET
    fun download(@Url url: String?): Call<ResponseBody>

    /**
     * The given url replaces the base URL for this call.
     */
    @POST
    suspend fun processImage(@Url url: String, @Body body: JsonObject): Response<ProcessResult>
}

object ApiClient {
    /**
     * When the system property albummaster.host is set (for example http://127.0.0.1:8080),
     * requests for the hosts below go there instead, with their paths kept.
     */
    const val HOST_PROPERTY = "albummaster.host"
    /**
     * Only requests to these hosts are redirected; all others pass unchanged.
     */
    private val REMOTE_HOSTS = setOf("cdn.example", "aimage.example")

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // A value that HttpUrl.get cannot parse throws here, so every request fails while
                // it is set.
                val host = System.getProperty(HOST_PROPERTY)?.let { HttpUrl.get(it) }
                if (host == null || request.url().host() !in REMOTE_HOSTS) {
                    chain.proceed(request)
                } else {
                    // Only scheme, host and port change: an http property on port 8080 turns an
                    // https request into http on 8080 with the same path and query.
                    val url = request.url().newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build()
                    chain.proceed(request.newBuilder().url(url).build())
                }
            }
            .build()
    }

    private val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl("https://cdn.example/AlbumMaster/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun service() = service
}
