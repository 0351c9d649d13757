/*
 * Callback reporting whether an event upload succeeded, with the HTTP response.
 */
package com.payu.payuanalytics.analytics.listener

import okhttp3.Response

public interface OnEventsLogListener {
    public fun onEventsLoggedSuccessful(response: Response)
    public fun onEventsLoggedFailed()
}
