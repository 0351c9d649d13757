/*
 * Keeps one RSA key pair in the Android Keystore under a fixed alias and caches it in the shared
 * keyPair field, which EncryptedPrefs reads directly. getPreferences is the entry point. On its
 * first call it loads the stored entry, or generates a pair when none exists or the lookup throws,
 * and then returns a private SharedPreferences file. decrypt reverses the Base64-encoded RSA
 * encryption done in EncryptedPrefs and yields null rather than throwing.
 */
package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

object RsaKeyStore {

    /**
     * Stays null while no pair has been loaded or generated, or after generation failed. Callers
     * then skip encryption or get null from decrypt.
     */
    var keyPair: KeyPair? = null

    fun createKeyPair(context: Context?) {
        try {
            val start = GregorianCalendar()
            val end = GregorianCalendar()
            // The certificate is valid from now until one year later.
            end.add(GregorianCalendar.YEAR, 1)
            val gen: KeyPairGenerator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            gen.initialize(
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    KeyPairGeneratorSpec.Builder(context!!)
                        .setAlias("PayUKeyAlias")
                        .setSubject(X500Principal("CN=PayUKeyAlias"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.time)
                        .setEndDate(end.time)
                        .build()
                } else {
                    // Declaring ECB and PKCS1 padding for encrypt and decrypt lets the
                    // "RSA/ECB/PKCS1Padding" cipher accept this key.
                    KeyGenParameterSpec.Builder(
                        "PayUKeyAlias",
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setCertificateSubject(X500Principal("CN=PayUKeyAlias"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setCertificateSerialNumber(BigInteger.valueOf(1337))
                        .setCertificateNotBefore(start.time)
                        .setCertificateNotAfter(end.time)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build()
                }
            )
            // Generating with the Android Keystore provider also stores the pair under the alias,
            // so later lookups in getPreferences find it.
            keyPair = gen.generateKeyPair()

        } catch (e: Exception) {
            println(e)
        }
    }

    fun decrypt(input: String): String? {
        try {
            keyPair?.private?.let {
                // Newlines that Base64.DEFAULT inserts when encoding are stripped before decoding.
                val encrypted: ByteArray = Base64.decode(input.replace("\n", ""), Base64.DEFAULT)
                val cipher: Cipher =
                    Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
                        init(Cipher.DECRYPT_MODE, it)
                    }
                // Kotlin's String(ByteArray) and toByteArray both use UTF-8, so the text
                // round-trips.
                return String(cipher.doFinal(encrypted))

            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    fun getPreferences(context: Context, fileName: String): SharedPreferences {

        // The keystore is queried only while nothing is cached; later calls just open the
        // preferences file.
        if (keyPair == null) {
            try {
                val ks: KeyStore = KeyStore.getInstance("AndroidKeyStore")
                // An Android Keystore instance must be loaded with a null parameter before entries
                // can be read.
                ks.load(null)
                val entry = ks.getEntry("PayUKeyAlias", null)
                if (entry !is KeyStore.PrivateKeyEntry) {
                    createKeyPair(context)
                } else {
                    val privateKey = entry.privateKey
                    val publicKey = entry.certificate.publicKey
                    keyPair = KeyPair(publicKey, privateKey)
                }
            } catch (e: Exception) {
                createKeyPair(context)
            }
        }

        // Returned even when no key pair could be obtained, so callers must check keyPair
        // themselves.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }


}
