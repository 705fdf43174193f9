/*
 * Declares the customer backend endpoints as Retrofit suspend calls. Each call returns the raw
 * Response with a Gson JsonObject body, so callers check status codes themselves. Registration,
 * verification, password and login calls take no Authorization header. Every other call needs one,
 * which the caller passes in on each request. Several POSTs default their body to an empty
 * JsonObject, so they can be called with the header alone.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface CustomerApiService {
    /**
     * No Authorization header is attached, so this works before a token exists.
     */
    @POST("api/v1/customer/register")
    suspend fun register(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/verification/confirm")
    suspend fun confirmVerification(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/verification/resend")
    suspend fun resendVerification(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/trial-challenge")
    suspend fun trialChallenge(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject(),
    ): Response<JsonObject>

    @POST("api/v1/customer/password/request")
    suspend fun passwordRequest(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/password/confirm")
    suspend fun passwordConfirm(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/login")
    suspend fun login(@Body body: JsonObject): Response<JsonObject>

    /**
     * The trialPolicy=5h query is fixed in the path, so every subscription lookup sends it.
     */
    @GET("api/v1/customer/subscription?trialPolicy=5h")
    suspend fun subscription(@Header("Authorization") authorization: String): Response<JsonObject>

    @GET("api/v1/customer/plans")
    suspend fun plans(@Header("Authorization") authorization: String): Response<JsonObject>

    /**
     * Sends the caller-built body unchanged, along with the Authorization header.
     */
    @POST("api/v1/customer/coupon")
    suspend fun coupon(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    @POST("api/v1/customer/payment")
    suspend fun createPayment(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /**
     * Retrofit substitutes paymentId into the path and URL-encodes it.
     */
    @GET("api/v1/customer/payments/{paymentId}/status")
    suspend fun paymentStatus(
        @Header("Authorization") authorization: String,
        @Path("paymentId") paymentId: String,
    ): Response<JsonObject>

    /**
     * The action value fills the last path segment, so one signature serves every mobile-card
     * operation: action "x" posts to .../mobile-card/x.
     */
    @POST("api/v1/customer/mobile-card/{action}")
    suspend fun cardAction(
        @Header("Authorization") authorization: String,
        @Path("action") action: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    @POST("api/v1/customer/notice-ack")
    suspend fun noticeAck(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    @GET("api/v1/customer/access")
    suspend fun access(@Header("Authorization") authorization: String): Response<JsonObject>

    @POST("api/v1/customer/referral")
    suspend fun referral(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject(),
    ): Response<JsonObject>

    @POST("api/v1/customer/trial/retry")
    suspend fun retryTrial(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject(),
    ): Response<JsonObject>

    /**
     * Logout still needs the Authorization header, and its body defaults to empty.
     */
    @POST("api/v1/customer/logout")
    suspend fun logout(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject(),
    ): Response<JsonObject>
}
