/*
 * Serializable data holder pairing a nullable integer status with a nullable message text.
 */
package com.payu.payuanalytics.analytics.model

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsResponse(
    val status : Int?,
    val msg : String?
)
