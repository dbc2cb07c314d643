/*
 * Holds a JSON payload with its signature string, serializable with kotlinx.serialization.
 */
package com.norvitra.signing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SignedContent(
    val jsonContent: JsonElement,
    val signature: String,
)
