/*
 * Mutable settings holder: account credentials, production flag, target URL, initiator identifier
 * and extra request headers.
 */
package com.payu.payuanalytics.analytics.model

class AnalyticsConfig {
    var ctAccountId: String? = null
    var ctPassCode: String? = null
    var isProduction: Boolean = true
    var urlString: String? = null
    var initiatorIdentifier: String = "DEFAULT"
    var headers: HashMap<String, String> = HashMap()
}
