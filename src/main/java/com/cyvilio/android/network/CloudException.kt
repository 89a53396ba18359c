/*
 * Exception for a failed cloud call, carrying its status, code and payload.
 */
package com.cyvilio.android.network

import org.json.JSONObject

class CloudException(
    val status: Int,
    message: String,
    val code: String = "",
    val payload: JSONObject = JSONObject(),
) : RuntimeException(message)
