/*
 * User record returned by login; Gson maps JSON _id to id and nests the account type.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

import com.google.gson.annotations.SerializedName

data class LoginUserData(
    @SerializedName("_id")
    val id: String? = null,
    val fullName: String? = null,
    val businessName: String? = null,
    val accountType: LoginAccountType? = null
)
