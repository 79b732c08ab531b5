/*
 * Wraps the account type object nested inside login user data.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

data class LoginAccountType(
    val accountTypeId: LoginAccountTypeData? = null
)
