/*
 * Holds the context, file name and preference key for a crash buffer.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.Context

data class CrashBufferEntry(
    val context: Context,
    val fileName: String,
    val sharedPrefKey: String
)
