package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object EncryptionUtils {

    const val PAYU_ENCRYPTION_KEY_GCM = "payu_encryption_key_gcm"
    const val PAYU_AES_GCM_NO_PADDING = "AES/GCM/NoPadding"

    var GCM_TAG_LENGTH = 128
    var GCM_IV_LENGTH = 12

    /**
     *  Retrieves the secret key used for AES encryption/decryption.
     *  Java Interop Usage -> EncryptionUtils.getSecretKey(Context);
     */
    @JvmStatic
    fun getSecretKey(context: Context?): SecretKey? {
        return try {
            // Load the Android Keystore
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            // If the key already exists, retrieve it
            if (keyStore.containsAlias(PAYU_ENCRYPTION_KEY_GCM)) {
                val getKeyFromKeystore = keyStore.getEntry(PAYU_ENCRYPTION_KEY_GCM, null)
                if (getKeyFromKeystore is KeyStore.SecretKeyEntry) {
                    return getKeyFromKeystore.secretKey
                }
            }
            // Generate new key if not present
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // For Android 6.0+ (API Level 23+)
                val keyGenerator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                val parameterSpec = KeyGenParameterSpec.Builder(
                    PAYU_ENCRYPTION_KEY_GCM,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(256)
                    .build()
                keyGenerator.init(parameterSpec)
                keyGenerator.generateKey()
            } else {
                // No key generation below API 23
                null
            }
        } catch (e: Exception) {
            Log.e("EncryptionUtils", "Error getting secret key", e)
            null
        }
    }

    /**
     *  function to encrypt the given data
     *  Java Interop Usage -> EncryptionUtils.encrypt(Context, String);
     */
    @JvmStatic
    fun encrypt(context: Context?, data: String): String? {
        try {
            val secretKey = getSecretKey(context)
            if (secretKey != null) {
                val cipher = Cipher.getInstance(PAYU_AES_GCM_NO_PADDING)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)

                // Get the IV that was used for encryption
                val iv = cipher.iv

                // Perform encryption
                val plaintextData = data.toByteArray(StandardCharsets.UTF_8)
                val ciphertextData = cipher.doFinal(plaintextData)

                // Combine IV and ciphertext: [IV][Ciphertext]
                val combined = ByteArray(iv.size + ciphertextData.size)
                System.arraycopy(iv, 0, combined, 0, iv.size)
                System.arraycopy(ciphertextData, 0, combined, iv.size, ciphertextData.size)

                // Encode to Base64 for storage/transmission
                return Base64.encodeToString(combined, Base64.NO_WRAP)
            } else {
                Log.e("EncryptionUtils", "Failed to get secret key")
                return data // Return the original data if no key is available
            }
        } catch (e: Exception) {
            Log.e("EncryptionUtils", "Encryption error", e)
            // If encryption fails, return the original data
            return data
        }
    }

    /**
     *  function to decrypt the encrypted data
     *  Java Interop Usage -> EncryptionUtils.decrypt(Context, String);
     */
    @JvmStatic
    fun decrypt(context: Context?, encryptedData: String?): String? {
        // Check if encrypted data is empty
        if (encryptedData == null || encryptedData.trim { it <= ' ' }.isEmpty()) {
            Log.d("EncryptionUtils", "Empty encrypted data")
            return encryptedData
        }

        // Log encrypted data for debugging
        Log.d("EncryptionUtils", "Encrypted data: $encryptedData")

        try {
            val secretKey = getSecretKey(context) ?: run {
                Log.d("EncryptionUtils", "Failed to get secret key for decryption")
                return encryptedData
            }

            // Decode from Base64
            val combinedData = Base64.decode(encryptedData, Base64.NO_WRAP)

            // Extract IV and ciphertext
            if (combinedData.size < GCM_IV_LENGTH + 16) { // 16 bytes is the 128-bit tag
                Log.d("EncryptionUtils", "Invalid encrypted data format: too short")
                return encryptedData
            }

            val iv = ByteArray(GCM_IV_LENGTH)
            System.arraycopy(combinedData, 0, iv, 0, GCM_IV_LENGTH)
            val ciphertext = ByteArray(combinedData.size - GCM_IV_LENGTH)
            System.arraycopy(combinedData, GCM_IV_LENGTH, ciphertext, 0, ciphertext.size)

            // Initialize cipher for decryption
            val cipher = Cipher.getInstance(PAYU_AES_GCM_NO_PADDING)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

            // Perform decryption
            val plaintext = cipher.doFinal(ciphertext)
            return String(plaintext, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e("EncryptionUtils", "Decryption error: ${e.message}", e)
            return encryptedData
        }
    }

    @JvmStatic
    fun createKeys(context: Context): SecretKey? {
        return try {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val keySpec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias("PayUKeyAlias")
                    .build()
                keyGenerator.init(keySpec)
            } else {
                // The same key that KeyStoreCipher makes under this alias and uses for AES/CBC
                val keySpec = KeyGenParameterSpec.Builder(
                    "PayUKeyAlias",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
                keyGenerator.init(keySpec)
            }

            keyGenerator.generateKey()
        } catch (e: Exception) {
            // Handle exceptions
            Log.d("TAG", "createKey:Exception${e.localizedMessage}")
            null
        }
    }

    @JvmStatic
    fun getKeys(context: Context): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            // Retrieve the secret key using the SecretKeyEntry type cast
            (keyStore.getEntry("PayUKeyAlias", null) as KeyStore.SecretKeyEntry).secretKey
        } catch (e: Exception) {
            // Handle exceptions
            Log.d("TAG", "getKeys:Exception${e.localizedMessage}")
            createKeys(context)
        }
    }
}
