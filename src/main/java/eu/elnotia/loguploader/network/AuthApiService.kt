/*
 * Declares the upload server's requests for Retrofit. Login sends a LoginRequest as its body, the
 * presigned URL is asked for by query, and a file goes up as multipart chunks, each placed at a
 * given offset.
 */
package eu.elnotia.loguploader.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

data class LoginRequest(
    val username: String,
    val password: String,
    val tenant: String,
    val alias: String,
    val installationId: String
)

/**
 * Parsed from the server's JSON by the Gson converter that NetworkModule registers.
 */
data class PresignedUrlResponse(val url: String)

/**
 * The upload server's API. Login answers the token as plain text; every other call carries it.
 */
interface AuthApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<String>

    @GET("uploads/presigned-url")
    suspend fun generatePresignedUrl(
        @Query("tenant") tenant: String,
        @Query("fileName") fileName: String
    ): Response<PresignedUrlResponse>

    /**
     * Each field travels as its own part beside the chunk's bytes. Response<Unit> keeps only the
     * status.
     */
    @Multipart
    @POST("uploads/chunk")
    suspend fun uploadChunk(
        @Part("tenant") tenant: RequestBody,
        @Part("appId") appId: RequestBody,
        @Part("fileName") fileName: RequestBody,
        @Part("offset") offset: RequestBody,
        @Part chunk: MultipartBody.Part
    ): Response<Unit>
}
