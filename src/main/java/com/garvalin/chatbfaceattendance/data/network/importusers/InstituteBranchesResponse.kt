/*
 * Response carrying a success flag, message and list of institute branches.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

import com.google.gson.annotations.SerializedName

data class InstituteBranchesResponse(
    val success: Boolean? = null,
    val message: String? = null,
    @SerializedName(value = "branches", alternate = ["instituteBranches", "data"])
    val branches: List<ImportBranch>? = emptyList()
)
