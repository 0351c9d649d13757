/*
 * Keeps a process-wide Context in the top-level appContext, which is set when the system calls
 * this provider's onCreate. getApplication returns that context with a non-null assertion, so it
 * throws if called before onCreate has run. All the data methods throw, so the provider does no
 * work beyond capturing the context.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

var appContext: Context? = null

fun getApplication(): Context = appContext!!

class AppContextProvider : ContentProvider() {
    /**
     * Returning true reports that the provider loaded successfully.
     */
    override fun onCreate(): Boolean {
        appContext = context
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        throw Exception("unimplemented")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        throw Exception("unimplemented")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw Exception("unimplemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw Exception("unimplemented")
    }

    override fun getType(uri: Uri): String {
        throw Exception("unimplemented")
    }
}
