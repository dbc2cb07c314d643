/*
 * Tests Signer end to end: each test generates an Ed25519 key pair, encodes its private half as a
 * one-line OpenSSH PEM, runs Signer.parse with -k, -i and -o, then reads back the JSON files
 * written. Each signature is checked by hashing the JSON file with SHA-256 and verifying the
 * Base64 .sig text against that digest with the public key. The @TempDir field gives every test
 * its own directory, so outputs never carry over between tests.
 */
package com.norvitra.signing

import java.io.File
import java.io.StringWriter
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SignerTest {
    @TempDir
    lateinit var tmp: File

    /**
     * JUnit creates a new instance per test method by default, so every test signs and verifies
     * with its own fresh pair.
     */
    private val keys: AsymmetricCipherKeyPair = Ed25519KeyPairGenerator().run {
        init(Ed25519KeyGenerationParameters(SecureRandom()))
        generateKeyPair()
    }

    /** The key as an OpenSSH PEM on one line, its newlines escaped as the -k option allows. */
    private fun pem(type: String, content: ByteArray): String {
        val text = StringWriter()
        PemWriter(text).use { it.writeObject(PemObject(type, content)) }
        // Each newline becomes the two characters backslash and n, so the whole PEM fits in one
        // argument value.
        return text.toString().replace("\n", "\\n")
    }

    private val key = pem("OPENSSH PRIVATE KEY", OpenSSHPrivateKeyUtil.encodePrivateKey(keys.private))

    private fun sign(key: String, input: File, output: File) =
        Signer().parse(arrayOf("-k", key, "-i", input.path, "-o", output.path))

    private fun assertSigned(json: File, sig: File) {
        // The signature covers the 32-byte digest, not the file bytes, so verifying the raw file
        // would fail.
        val digest = MessageDigest.getInstance("SHA-256").digest(json.readBytes())
        val verifier = Ed25519Signer().apply { init(false, keys.public); update(digest, 0, digest.size) }
        // The .sig path is the failure message, so a failed check names the file.
        assertTrue(verifier.verifySignature(Base64.getDecoder().decode(sig.readText())), "$sig")
    }

    @Test
    fun `signs each group of views and the manifest`() {
        val views = File(tmp, "views")
        File(views, "users/nested").mkdirs()
        File(views, "orders").mkdirs()
        File(views, "empty").mkdirs()
        File(views, "users/byId.js").writeText("function(doc){emit(doc._id)}")
        File(views, "users/nested/byName.js").writeText("function(doc){emit(doc.name)}")
        // A non-.js file and an empty folder check filtering: notes.txt must not become a view,
        // and "empty" must give no empty.json and no manifest entry.
        File(views, "users/notes.txt").writeText("not a view")
        File(views, "orders/byTotal.js").writeText("function(doc){emit(doc.total)}")
        val out = File(tmp, "signed")

        sign(key, views, out)

        val manifest = Json.parseToJsonElement(File(out, "manifest.json").readText()).jsonObject
        assertEquals(setOf("users", "orders"), manifest.keys)
        assertEquals("${out.path}/users.json", manifest["users"]!!.jsonObject["filePath"]!!.jsonPrimitive.content)
        assertEquals("${out.path}/users.sig", manifest["users"]!!.jsonObject["signaturePath"]!!.jsonPrimitive.content)
        val users = Json.parseToJsonElement(File(out, "users.json").readText()).jsonObject
        // byName sits in users/nested yet is keyed in users by its bare file name, so nested files
        // are flattened into their top-level group.
        assertEquals(setOf("byId", "byName"), users.keys)
        assertEquals("function(doc){emit(doc.name)}", users["byName"]!!.jsonObject["map"]!!.jsonPrimitive.content)
        // With no reduce function given, reduce is written as JSON null rather than left out.
        assertEquals(JsonNull, users["byName"]!!.jsonObject["reduce"])
        assertFalse(File(out, "empty.json").exists())
        for (name in listOf("users", "orders", "manifest")) assertSigned(File(out, "$name.json"), File(out, "$name.sig"))
    }

    @Test
    fun `a bad key writes nothing, a missing input signs an empty manifest`() {
        val out = File(tmp, "signed")
        // Invalid key bytes must throw before any output, and the next line expects the output
        // directory not even to exist.
        assertThrows<Exception> { sign(pem("OPENSSH PRIVATE KEY", "not a key".toByteArray()), tmp, out) }
        assertFalse(out.exists())

        // A missing input directory is no error: it yields a signed empty manifest.
        sign(key, File(tmp, "missing"), out)
        assertEquals(JsonObject(emptyMap()), Json.parseToJsonElement(File(out, "manifest.json").readText()))
        assertSigned(File(out, "manifest.json"), File(out, "manifest.sig"))
    }
}
