/*
 * Serializable view pair; the signer fills map and leaves reduce null.
 */
package com.norvitra.signing

import kotlinx.serialization.Serializable

@Serializable
data class View(
    val map: String,
    val reduce: String?
)
