/*
 * Collects the fixed strings and the one timing value that the analytics code shares: endpoint
 * URLs, preference file and key names, request parameter prefixes, field names, header names and
 * content types.
 */
package com.payu.payuanalytics.analytics.utils

internal object PayUAnalyticsConstant {

    const val PA_TEST_URL = "https://analytics-test.example/merchant/MobileAnalytics"

    const val PA_PRODUCTION_URL = "https://analytics.example/merchant/MobileAnalytics"

    const val PA_CLEVERTAP_URL = "https://in.api.clevertap.com/1/upload"

    const val PA_ANALYTICS_BUFFER_KEY = "analytics_buffer_key"

    const val PA_DEFAULT_ANALYTICS_FILE_NAME = "com.payu.payuanalytics.DefaultAnalyticsFile"

    /**
     * Both command prefixes end in "data=", so the payload is appended directly after them.
     */
    const val PA_COMMAND_EVENT_ANALYTICS_PARAM = "command=EventAnalytics&data="

    const val PA_COMMAND_DEVICE_ANALYTICS_PARAM = "command=DeviceAnalytics&data="

    const val PA_CT_DATA_PARAM = "d"

    const val PA_STATUS = "status"

    /**
     * Delay in milliseconds; 5000 is five seconds.
     */
    const val PA_TIMER_DELAY = 5000L

    const val PA_TXN_ID = "txnid"

    const val PA_PAYU_MERCHANT_TRANSACTION_ID = "payu_merchant_txnid"

    const val PA_CT_ACCOUNT_ID = "X-CleverTap-Account-Id"

    const val PA_CT_PASSCODE = "X-CleverTap-Passcode"

    const val PA_CONTENT_TYPE_JSON = "application/json"

    const val PA_CONTENT_TYPE_FORM_URL_ENCODED = "application/x-www-form-urlencoded"

}
