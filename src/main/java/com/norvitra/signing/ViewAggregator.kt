/*
 * Entry point: Clikt parses the arguments and runs Signer.
 */
package com.norvitra.signing

fun main(args: Array<String>) = Signer().main(args)
