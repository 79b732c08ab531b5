/*
 * Reads a backend id from a JSON value that is either a bare string or an object with an _id
 * field.
 */
package com.garvalin.chatbfaceattendance.data.repository

import com.google.gson.JsonElement

private fun JsonElement?.extractBackendId(): String? {
    if (this == null || this.isJsonNull) return null

    return when {
        this.isJsonPrimitive && this.asJsonPrimitive.isString -> this.asString.trim()
        // _id must be a primitive; an object, array or JSON null gives null.
        this.isJsonObject -> this.asJsonObject.get("_id")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        else -> null
    }
}
