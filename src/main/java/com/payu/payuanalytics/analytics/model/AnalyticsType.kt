/*
 * Defines a fixed set of three analytics kinds as enum constants.
 */
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType {
    CLEVERTAP, PAYU_ANALYTICS, PAYU_DEVICE_ANALYTICS
}
