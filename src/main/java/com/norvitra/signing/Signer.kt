/*
 * Signs JavaScript views with an Ed25519 key read from PEM text. run imports the key first, then
 * turns each immediate subdirectory of the input directory into one JSON map of its .js files.
 * That map is written to the output directory with a Base64 signature beside it. A final manifest
 * maps each signed directory name to those two paths and is signed the same way.
 */
package com.norvitra.signing

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import java.io.File
import java.io.StringReader
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil
import org.bouncycastle.util.io.pem.PemReader

class Signer: CliktCommand() {
    private val key: String by option("-k", "--key", help="An ed25519 private key for the signing").required()
    private val inputDir: String by option("-i", "--input", help="The base directory for the whole hierarchy of views").required()
    private val outputDir: String by option("-o", "--output", help="The directory where the output files will be placed").required()

    /**
     * Reads the first PEM block and parses its payload as an OpenSSH private key blob, failing
     * with an IllegalStateException if parsing yields null.
     */
    private fun importPrivateKey(): AsymmetricKeyParameter {
        // The key may be given on one line with escaped newlines
        val pemReader = PemReader(StringReader(key.replace("\\n", "\n")))
        val privateKeyContent = pemReader.readPemObject().content
        return checkNotNull(OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(privateKeyContent)) {
            "Cannot import private key"
        }
    }

    /**
     * The signature covers the 32-byte SHA-256 digest of the UTF-8 text, not the text itself, so a
     * verifier must hash before checking.
     */
    private fun computeSignature(content: String, privateKey: AsymmetricKeyParameter): ByteArray {
        val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
        val contentHash = messageDigest.digest(content.toByteArray())
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(contentHash, 0, contentHash.size)
        return signer.generateSignature()
    }

    override fun run() {
        val privateKey = importPrivateKey()
        if (! File(outputDir).exists()) {
            File(outputDir).mkdirs()
        }

        var manifest = mutableMapOf<String, FileWithSignature>()

        // list returns null when inputDir is not a readable directory; the manifest is then empty
        // but still written and signed.
        val dirs = File(inputDir).list { file, name -> File(file, name).isDirectory }
        dirs?.forEach { dir  ->

            val views = mutableMapOf<String,View>()

            // The walk is recursive, so nested files join the same map; files sharing a base name
            // collide and the later one walked wins.
            File(inputDir + "/" + dir).walkTopDown().filter { it.isFile && it.name.endsWith(".js") }.forEach { file ->
                views[file.nameWithoutExtension] = View(file.readText(), null)
            }

            if (views.isNotEmpty()) {
                val contentAsJson = Json.encodeToString(MapSerializer(String.serializer(), View.serializer()), views)
                val signature = computeSignature(contentAsJson, privateKey)
                // Manifest entries reuse these paths exactly, including outputDir as given.
                val contentPath = outputDir + "/" + dir + ".json"
                val signaturePath = outputDir + "/" + dir + ".sig"

                File(contentPath).writeText(contentAsJson)
                File(signaturePath).writeText(Base64.getEncoder().encodeToString(signature))

                manifest[dir] = FileWithSignature(contentPath, signaturePath)
            }
        }

        val manifestAsJson = Json.encodeToString(MapSerializer(String.serializer(), FileWithSignature.serializer()), manifest)
        val manifestSignature = computeSignature(manifestAsJson, privateKey)
        File(outputDir + "/manifest.json").writeText(manifestAsJson)
        File(outputDir + "/manifest.sig").writeText(Base64.getEncoder().encodeToString(manifestSignature))
    }
}
