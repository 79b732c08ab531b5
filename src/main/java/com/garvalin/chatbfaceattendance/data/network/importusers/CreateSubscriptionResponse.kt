/*
 * Holds the result of creating a subscription: success defaults to false and message to null, and
 * either one may be null.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CreateSubscriptionResponse(
    val success: Boolean? = false,
    val message: String? = null
)
