/*
 * Pairs a file path with the path of its signature, serializable through kotlinx.serialization.
 */
package com.norvitra.signing

import kotlinx.serialization.Serializable

@Serializable
data class FileWithSignature(
    val filePath: String,
    val signaturePath: String
)
