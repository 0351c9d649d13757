/*
 * Covers the keystore-backed helpers: EncryptionUtils round trips and key creation, SecurePrefs
 * when the keystore is gone or raced on first use, and EncryptedPrefs storage. KeyStoreRule gives
 * each test an empty AndroidKeyStore provider. The cached RsaKeyStore.keyPair is also cleared, so
 * each test starts with no key anywhere.
 */
package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.util.Base64
import com.payu.payuanalytics.analytics.KeyStoreRule
import com.payu.payuanalytics.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EncryptionTest {
    @get:Rule
    val keyStore = KeyStoreRule()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun forgetKeyPair() {
        // A pair cached by an earlier test would belong to a keystore that has since been removed.
        RsaKeyStore.keyPair = null
    }

    @Test
    fun encryptionUtilsRoundTrips() {
        val sealed = EncryptionUtils.encrypt(context, "hello")
        // The output differs from the input, so the text is not stored as it was given.
        assertNotEquals("hello", sealed)
        assertEquals("hello", EncryptionUtils.decrypt(context, sealed))
    }

    @Test
    fun encryptionUtilsReturnsEmptyOrShortInputAsIs() {
        assertEquals("", EncryptionUtils.decrypt(context, ""))
        // Input whose decoded bytes are this short is returned unchanged instead of being
        // decrypted.
        val tooShort = Base64.encodeToString(ByteArray(27), Base64.NO_WRAP)
        assertEquals(tooShort, EncryptionUtils.decrypt(context, tooShort))
    }

    @Test
    fun encryptionUtilsCreatesTheKeyThatItReadsBack() {
        val key = EncryptionUtils.getKeys(context)
        assertNotNull(key)
        // The second call finds the key made by the first instead of creating another.
        assertEquals(key, EncryptionUtils.getKeys(context))
    }

    @Test
    fun securePrefsKeepsTheStoredValueWhenTheKeystoreFails() {
        SecurePrefs.putEncryptedValue(context, "secure", "buffer", "kept")
        val keystore = Security.getProvider("AndroidKeyStore")
        // With the provider removed, the second write cannot encrypt and must leave the earlier
        // value in place.
        Security.removeProvider("AndroidKeyStore")
        SecurePrefs.putEncryptedValue(context, "secure", "buffer", "not encrypted")
        Security.addProvider(keystore)
        assertEquals("kept", SecurePrefs.getDecryptedValue(context, "secure", "buffer"))
    }

    @Test
    fun securePrefsValueWrittenWhileAnotherThreadFirstReadsStaysReadable() {
        repeat(200) { i ->
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
            // The barrier releases the writer together with this thread's first read.
            val start = CyclicBarrier(2)
            val writer = thread { start.await(); SecurePrefs.putEncryptedValue(context, "first$i", "buffer", "kept") }
            start.await()
            SecurePrefs.getDecryptedValue(context, "first$i", "buffer")
            writer.join()
            assertEquals("kept", SecurePrefs.getDecryptedValue(context, "first$i", "buffer"))
        }
    }

    @Test
    fun encryptedPrefsPutGetRemove() {
        EncryptedPrefs.putSecureString(context, "secure", "token", "secret")
        // The raw preference holds ciphertext, not the secret.
        assertNotEquals("secret", context.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("token", null))
        assertEquals("secret", EncryptedPrefs.getSecureString(context, "secure", "token"))
        // Past the RSA block limit nothing is stored and the earlier value stays.
        EncryptedPrefs.putSecureString(context, "secure", "token", "x".repeat(300))
        assertEquals("secret", EncryptedPrefs.getSecureString(context, "secure", "token"))

        EncryptedPrefs.removeSecureString(context, "secure", "token")
        // After removal the getter returns null, not an empty string.
        assertNull(EncryptedPrefs.getSecureString(context, "secure", "token"))
    }
}
