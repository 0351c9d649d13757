/*
 * Stores, reads and removes string values in one private SharedPreferences file, opened from the
 * application when the class is constructed, and reports whether the device has a network that is
 * connected or connecting.
 */
package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.payu.payuanalytics.analytics.manager.getApplication

class ContextUtil(fileName: String?) {
    private val sharedPreferences: SharedPreferences = getApplication().getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun  getStringSharedPreference(key:String):String
    {
     return  sharedPreferences.getString(key,"")!!
    }

    fun setStringSharedPreference(key:String?,value:String?)
    {
        val sharedPreferencesEditor: SharedPreferences.Editor? = sharedPreferences.edit()
        sharedPreferencesEditor?.putString(key, value)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // failed write is not reported here.
        sharedPreferencesEditor?.apply()
    }

    fun deleteSharedPrefKey(key: String?) {
        // Any exception while removing the key is printed and swallowed, so the caller cannot tell
        // that the removal failed.
        try {
            val sharedPreferencesEditor = sharedPreferences.edit()
            sharedPreferencesEditor?.remove(key)
            sharedPreferencesEditor?.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the deprecated NetworkInfo API, which is why the warning is suppressed, and returns
     * false when no ConnectivityManager is available.
     */
    @Suppress("DEPRECATION")
    fun checkNetwork(): Boolean {
        //Check if network is available.
        val connectivity = getApplication().getApplicationContext()
                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val activeNetwork = connectivity.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }
}
