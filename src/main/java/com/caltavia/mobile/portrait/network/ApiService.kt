package com.caltavia.mobile.portrait.network

import com.caltavia.mobile.portrait.data.PlaylistItemUI
import com.caltavia.mobile.portrait.data.Screen
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** A new pairing code, live on the server for expiresIn seconds. */
data class PairingCode(val code: String, val expiresIn: Int)

/** A code's status; screen is set once an operator has paired the code with it. */
data class PairingStatus(val paired: Boolean, val screen: Screen?)

object ApiService {
    /** The server's address. */
    var baseUrl = "http://localhost:8080/"

    private interface Api {
        @POST("api/pairing-codes")
        suspend fun createPairingCode(): PairingCode

        @GET("api/pairing-codes/{code}")
        suspend fun getPairingStatus(@Path("code") code: String): Response<PairingStatus>

        @GET("api/screens/{id}/playlist")
        suspend fun getPlaylist(@Path("id") screenId: Int): List<PlaylistItemUI>
    }

    private val client = OkHttpClient()
    private val apis = ConcurrentHashMap<String, Api>()
    private val api: Api
        get() = apis.getOrPut(baseUrl) {
            Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
        }

    suspend fun createPairingCode(): PairingCode = api.createPairingCode()

    /** Null when the server no longer knows the code (expired or never issued). */
    suspend fun getPairingStatus(code: String): PairingStatus? {
        val response = api.getPairingStatus(code)
        return if (response.code() == 404) null else response.body() ?: throw HttpException(response)
    }

    suspend fun getPlaylist(screenId: Int): List<PlaylistItemUI> = api.getPlaylist(screenId)

    /** Writes the file at url into target; throws when it can't be had. */
    suspend fun download(url: String, target: File) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            target.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
    }
}
