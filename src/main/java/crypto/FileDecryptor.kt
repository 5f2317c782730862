/*
 * Reads and writes the app's encrypted files in one layout: a 16-byte IV followed by the cipher
 * text, keyed by the SHA-256 of the package name. A file written by encryptTo therefore opens with
 * decryptFile in the same app. decryptFile writes a plaintext temporary file into the cache
 * directory and returns it; the caller owns that file.
 */
package crypto

import android.content.Context
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts a downloaded file for viewing: AES/CBC/PKCS5 with the SHA-256 of the app's package name
 * as key, and the file's first 16 bytes as IV. The plain copy goes into the cache directory.
 */
object FileDecryptor {
    @JvmStatic
    fun decryptFile(context: Context, file: File): File {
        // SHA-256 yields 32 bytes, so SecretKeySpec receives a 256-bit AES key.
        val key = MessageDigest.getInstance("SHA-256").digest(context.packageName.toByteArray())
        val output = File.createTempFile("prefix", "pdf", context.cacheDir)
        file.inputStream().use { input ->
            val iv = ByteArray(16)
            // A file shorter than 16 bytes is refused with IllegalArgumentException.
            if (input.readNBytes(iv, 0, iv.size) != iv.size) throw IllegalArgumentException("Not an encrypted file")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            try {
                // A wrong key or damaged data surfaces here as an exception, often at the end when
                // the padding is checked. The partial output is deleted and the exception is
                // rethrown.
                CipherInputStream(input, cipher).use { plain -> output.outputStream().use { plain.copyTo(it) } }
            } catch (e: Exception) {
                output.delete()
                throw e
            }
        }
        return output
    }

    // ---- offline downloads ----
    /** Writes the stream into the file in the form decryptFile reads: a random IV, then the AES/CBC/PKCS5 data. */
    @JvmStatic
    fun encryptTo(context: Context, input: java.io.InputStream, file: File) {
        val key = MessageDigest.getInstance("SHA-256").digest(context.packageName.toByteArray())
        // Each write draws a fresh random IV. It is written in the clear ahead of the cipher text,
        // where decryptFile reads it back.
        val iv = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        file.outputStream().use { out ->
            out.write(iv)
            javax.crypto.CipherOutputStream(out, cipher).use { input.copyTo(it) }
        }
    }
}
