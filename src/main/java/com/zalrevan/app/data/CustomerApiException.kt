/*
 * Carries an HTTP status and an error code; the message defaults to the code.
 */
package com.zalrevan.app.data

class CustomerApiException(
    val status: Int,
    val code: String,
    message: String = code,
) : Exception(message)
