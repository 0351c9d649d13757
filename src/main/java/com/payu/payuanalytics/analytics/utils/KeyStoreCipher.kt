/*
 * Encrypts and decrypts strings with one AES key kept in the Android keystore under a fixed alias.
 * encrypt and decrypt each fetch the key through getOrCreateKey, which creates it on first use via
 * createKey. encrypt emits Base64 of the IV followed by the CBC ciphertext, and decrypt splits
 * that layout back apart. Every failure is logged and turned into a null result rather than an
 * exception.
 */
package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlin.text.Charsets

internal object KeyStoreCipher {

    /**
     * Generates the AES key inside the keystore and returns it, or returns null if generation
     * throws.
     */
    private fun createKey(context: Context): SecretKey? {
        return try {
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            )
            val spec: AlgorithmParameterSpec
            // Below API 23 a KeyPairGeneratorSpec carrying the alias is used. From API 23 the spec
            // limits the key to encrypt and decrypt with CBC and PKCS7 padding, matching the
            // transformation that both cipher methods request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) spec = KeyPairGeneratorSpec.Builder(
                context
            ).setAlias("PayUKeyAlias").build()
            else spec = KeyGenParameterSpec.Builder(
                "PayUKeyAlias",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(
                KeyProperties.ENCRYPTION_PADDING_PKCS7
            ).build()

            keyGenerator.init(spec)
            keyGenerator.generateKey()
        } catch (e: Exception) {
            Log.d(KeyStoreCipher::class.java.simpleName, "createKey:Exception" + e.localizedMessage)
            null
        }

    }

    /**
     * Returns the stored key, or creates one when the alias holds no secret entry. When reading
     * the store throws, creation is still attempted but null is returned. Synchronized, so two
     * threads on first use do not each create a key, leaving a value sealed with the replaced one.
     */
    @Synchronized
    internal fun getOrCreateKey(context: Context): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val secretKeyEntry = keyStore.getEntry(
                "PayUKeyAlias", null
            ) as? KeyStore.SecretKeyEntry
            // A missing entry, or one that is not a secret key, falls through to createKey.
            secretKeyEntry?.secretKey ?: createKey(context)
        } catch (e: Exception) {
            Log.d(KeyStoreCipher::class.java.simpleName, "getKeys:Exception" + e.localizedMessage)
            createKey(context)
            null
        }

    }

    internal fun encrypt(context: Context, value: String): String? {
        return try {
            val key = getOrCreateKey(context)
            if (key != null) {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val encryptedValue = cipher.doFinal(value.toByteArray(charset("UTF-8")))
                // No IV was passed to init, so the cipher generated one; it has to be read back
                // here because decrypt cannot work without it.
                val iv = cipher.iv
                // The IV is stored in front of the ciphertext
                val encryptedData =
                    ByteArray(encryptedValue.size + iv.size)
                System.arraycopy(iv, 0, encryptedData, 0, iv.size)
                System.arraycopy(
                    encryptedValue,
                    0,
                    encryptedData,
                    iv.size,
                    encryptedValue.size
                )
                // Example: a 5-byte value pads to one 16-byte block, and adding the 16-byte IV
                // gives 32 bytes. Base64 encodes these to 44 characters plus the line break that
                // DEFAULT appends.
                Base64.encodeToString(encryptedData, Base64.DEFAULT)
            } else {
                null
            }

        } catch (e: Exception) {
            Log.d(KeyStoreCipher::class.java.simpleName, "encrypt:Exception" + e.localizedMessage)
            null
        }

    }

    internal fun decrypt(context: Context, decodeValue: String): String? {
        return try {
            val key = getOrCreateKey(context)
            if (key != null) {
                // Line breaks added by the DEFAULT encoding are removed before decoding.
                val encryptedValue = Base64.decode(decodeValue.replace("\n", ""), Base64.DEFAULT)
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val iv: ByteArray =
                    encryptedValue.copyOfRange(0, cipher.blockSize)
                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
                val encryptedData: ByteArray = encryptedValue.copyOfRange(
                    cipher.blockSize, encryptedValue.size
                )
                String(cipher.doFinal(encryptedData), Charsets.UTF_8)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d(KeyStoreCipher::class.java.simpleName, "decrypt:Exception" + e.localizedMessage)
            null
        }
    }

}
