/*
 * Stores strings in a private SharedPreferences file, encrypted with the RSA key pair held by
 * RsaKeyStore and Base64-encoded. Each method first calls RsaKeyStore.getPreferences, which loads
 * or creates the key pair. Only then is keyPair read for encryption, or decrypt called. Reading
 * and writing use the same "RSA/ECB/PKCS1Padding" transformation, so they pair up.
 */
package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher

object EncryptedPrefs {

    /**
     * Returns null when context is null. A missing key reads as an empty string, which still goes
     * through decrypt.
     */
    fun getSecureString(context: Context?, fileName: String, key: String): String? {
        return context?.run {
            return try {
                RsaKeyStore.getPreferences(this, fileName).getString(key, "")?.let {
                    RsaKeyStore.decrypt(it)
                }
            } catch (e: Exception) {
                // unreadable entries: wipe the whole file
                try {
                    // After the clear, the value returned is an empty string, not null.
                    RsaKeyStore.getPreferences(this, fileName).edit()?.clear()?.apply()
                } catch (ignored: Exception) {
                }
                ""
            }
        }
    }

    fun putSecureString(context: Context?, fileName: String?, key: String?, value: String?) {
        if (context != null && fileName != null) {
            val editor = RsaKeyStore.getPreferences(context, fileName).edit()
            if (value != null && editor != null) {
                editor.putString(
                    key, try {
                        // Uses the public key, so only the keystore-held private key used by
                        // RsaKeyStore.decrypt can read the value back.
                        RsaKeyStore.keyPair?.public?.let { publicKey ->
                            Base64.encodeToString(
                                Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
                                    init(Cipher.ENCRYPT_MODE, publicKey)
                                }.doFinal(value.toByteArray()), Base64.DEFAULT
                            )
                        }
                    } catch (e: Exception) {
                        // With no key pair, or when encryption fails, as for a value past the RSA
                        // block limit, the entry is left as it was.
                        null
                    } ?: return
                )
            }
            // When value is null, this applies an empty edit, so nothing is stored or removed.
            editor?.apply()
        }
    }

    /**
     * Removes one entry; no encryption is involved.
     */
    fun removeSecureString(context: Context, fileName: String?, key: String?) {
        if (fileName != null) {
            val editor = RsaKeyStore.getPreferences(context, fileName).edit()
            editor?.remove(key)
            editor?.apply()
        }
    }
}
