/*
 * Holds account type details from login JSON; the JSON key _id maps to id.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

import com.google.gson.annotations.SerializedName

data class LoginAccountTypeData(
    @SerializedName("_id")
    val id: String? = null,
    val ownerId: String? = null,
    val businessName: String? = null
)
