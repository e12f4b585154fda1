package eu.elnotia.loguploader.network

import java.util.concurrent.CopyOnWriteArraySet

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import timber.log.Timber

object NetworkModule {

    /** Told when an authenticated call answers 401, i.e. the token has expired. */
    private val tokenExpiredListeners = CopyOnWriteArraySet<() -> Unit>()

    fun addTokenExpiredListener(listener: () -> Unit) {
        tokenExpiredListeners.add(listener)
    }

    fun removeTokenExpiredListener(listener: () -> Unit) {
        tokenExpiredListeners.remove(listener)
    }

    /** API without a token, for the login. */
    fun createPublicAuthApi(baseUrl: String): AuthApiService =
        create(OkHttpClient(), baseUrl)

    /** API that sends the token given by tokenProvider with every call. */
    fun createAuthApi(tokenProvider: () -> String, baseUrl: String): AuthApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Authorization", "Bearer ${tokenProvider()}")
                    .build()
                val response = chain.proceed(request)
                if (response.code == 401) {
                    Timber.tag("NetworkModule").w("401 en ${request.url.encodedPath}: token expirado")
                    tokenExpiredListeners.forEach { it() }
                }
                response
            }
            .build()
        return create(client, baseUrl)
    }

    private fun create(client: OkHttpClient, baseUrl: String): AuthApiService =
        Retrofit.Builder()
            // Retrofit needs a trailing slash to resolve the relative paths.
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
}
