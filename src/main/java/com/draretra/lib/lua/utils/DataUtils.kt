package com.draretra.lib.lua.utils

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES with PKCS5 padding for the Lua report modules. The key's UTF-8 bytes are the AES key, so
 * it must be 16, 24 or 32 bytes long. The output is a random 16-byte IV followed by the CBC
 * ciphertext; decrypt expects the same layout.
 */
object DataUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_LENGTH = 16

    fun encryptToBytePKCS5(key: String, src: String): ByteArray {
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), IvParameterSpec(iv))
        return iv + cipher.doFinal(src.toByteArray(Charsets.UTF_8))
    }

    fun decryptToBytePKCS5(key: String, src: ByteArray): ByteArray {
        require(src.size > IV_LENGTH) { "cipher text too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), IvParameterSpec(src, 0, IV_LENGTH))
        return cipher.doFinal(src, IV_LENGTH, src.size - IV_LENGTH)
    }

    private fun secretKey(key: String) = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
}
