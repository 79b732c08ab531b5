/*
 * A subscription's student; every field is nullable and defaults to null, so any may be missing.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class SubscriptionStudent(
    val _id: String? = null,
    val name: String? = null,
    val memberCode: String? = null,
    val email: String? = null,
    val contact: String? = null,
    val countryCode: String? = null,
    val image: String? = null,
)
