package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.util.Base64
import com.payu.payuanalytics.analytics.KeyStoreRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptionTest {
    @get:Rule
    val keyStore = KeyStoreRule()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun forgetKeyPair() {
        RsaKeyStore.keyPair = null
    }

    @Test
    fun encryptionUtilsRoundTrips() {
        val sealed = EncryptionUtils.encrypt(context, "hello")
        assertNotEquals("hello", sealed)
        assertEquals("hello", EncryptionUtils.decrypt(context, sealed))
    }

    @Test
    fun encryptionUtilsReturnsEmptyOrShortInputAsIs() {
        assertEquals("", EncryptionUtils.decrypt(context, ""))
        val tooShort = Base64.encodeToString(ByteArray(28), Base64.NO_WRAP)
        assertEquals(tooShort, EncryptionUtils.decrypt(context, tooShort))
    }

    @Test
    fun encryptedPrefsPutGetRemove() {
        EncryptedPrefs.putSecureString(context, "secure", "token", "secret")
        assertNotEquals("secret", context.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("token", null))
        assertEquals("secret", EncryptedPrefs.getSecureString(context, "secure", "token"))

        EncryptedPrefs.removeSecureString(context, "secure", "token")
        assertNull(EncryptedPrefs.getSecureString(context, "secure", "token"))
    }
}
