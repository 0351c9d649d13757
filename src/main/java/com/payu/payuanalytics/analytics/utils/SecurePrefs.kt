/*
 * Stores and reads single preference entries encrypted with KeyStoreCipher. Each method first
 * calls getOrCreateKey so the keystore key exists before the preference file is touched. Values go
 * through encrypt on write and through decrypt on read. A null context or file name makes a call
 * do nothing, or return null when reading.
 */
package com.payu.payuanalytics.analytics.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

internal object SecurePrefs {

    internal fun getDecryptedValue(
        context: Context?,
        fileName: String,
        prefKey: String
    ): String? {
        context?.let { activeContext ->
            KeyStoreCipher.run {
                // decrypt and getOrCreateKey catch their own errors, so the catch below mainly
                // covers failures in opening or reading the preference file. In that case the
                // caller gets an empty string.
                return try {
                    // The returned key is not used here; decrypt fetches it again.
                    getOrCreateKey(activeContext)
                    // An absent key reads as "", which decrypt cannot parse, so a missing entry
                    // returns null rather than "".
                    val decryptValue =
                        activeContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                            .getString(prefKey, "") ?: return null
                    decrypt(
                        activeContext,
                        decryptValue
                    )
                } catch (e: Exception) {
                    // Stored data cannot be read, so the whole preference file is cleared
                    try {
                        getOrCreateKey(activeContext)
                        activeContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                            .edit()?.clear()?.apply()
                    } catch (ex: Exception) {
                        Log.d(
                            KeyStoreCipher::class.java.simpleName,
                            "removeAllFromSharedPref:Exception" + ex.localizedMessage
                        )
                    }
                    ""
                }
            }
        }
        // A null context returns null.
        return null
    }

    internal fun putEncryptedValue(
        context: Context?,
        fileName: String?,
        prefKey: String?,
        newValue: String?
    ) {
        context?.let { activeContext ->
            fileName?.let { activeFileName ->
                KeyStoreCipher.run {
                    getOrCreateKey(activeContext)
                }
                val sharedPreferences: SharedPreferences =
                    activeContext.getSharedPreferences(activeFileName, Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // A null newValue leaves the stored entry unchanged, and apply then commits an
                // empty edit; a value that cannot be encrypted leaves it unchanged too.
                newValue?.also { active ->
                    editor?.putString(
                        prefKey,
                        KeyStoreCipher.run {
                            encrypt(activeContext, active)
                        } ?: return
                    )
                }
                editor?.apply()
            }

        }
    }

    /**
     * Deletes one entry with apply, so the write completes in the background; a null fileName does
     * nothing.
     */
    internal fun removeValue(
        context: Context,
        fileName: String?,
        prefKey: String?
    ) {
        fileName?.let { activeFileName ->
            KeyStoreCipher.run {
                getOrCreateKey(context)
            }
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences(activeFileName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor?.remove(prefKey)
            editor?.apply()
        }
    }
}
