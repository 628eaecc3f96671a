/*
 * Retrofit endpoint that posts a stream auth request, sending the token unchanged as
 * Authorization.
 */
package com.zalvatia.sling

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SlingApi {
    @POST("stream/auth")
    suspend fun authenticateStream(
        @Header("Authorization") token: String,
        @Body payload: StreamAuthRequest
    ): StreamAuthResponse
}
