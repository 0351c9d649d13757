/*
 * Checks ContextUtil's string preferences and its network check. ContextUtil is built from a name
 * alone and reaches the application context that AppContextProvider captures. Each test sets up
 * the provider first, since that is what captures the context.
 */
package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import com.payu.payuanalytics.analytics.manager.AppContextProvider
import com.payu.payuanalytics.analytics.manager.getApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContextUtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var provider: AppContextProvider

    @Before
    fun createProvider() {
        // setupContentProvider creates the provider and runs its onCreate.
        provider = Robolectric.setupContentProvider(AppContextProvider::class.java)
    }

    @Test
    fun providerCapturesAppContextForPreferences() {
        assertSame(provider.context, getApplication())
        val prefs = ContextUtil("settings")
        prefs.setStringSharedPreference("key", "value")
        // The value lands in the private SharedPreferences file of the same name.
        assertEquals("value", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("key", null))
        assertEquals("value", prefs.getStringSharedPreference("key"))
        prefs.deleteSharedPrefKey("key")
        // A deleted key reads back as an empty string, not null.
        assertEquals("", prefs.getStringSharedPreference("key"))
    }

    @Test
    fun checkNetworkFollowsActiveNetwork() {
        // Robolectric reports an active network by default, so checkNetwork is true. Clearing the
        // active network makes it false.
        assertTrue(ContextUtil("settings").checkNetwork())
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(ContextUtil("settings").checkNetwork())
    }
}
