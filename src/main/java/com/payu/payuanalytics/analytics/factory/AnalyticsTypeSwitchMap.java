/*
 * Builds, once at class load, an array that turns an AnalyticsType into a case number from 1 to 3
 * for switch statements.
 */
package com.payu.payuanalytics.analytics.factory;

import com.payu.payuanalytics.analytics.model.AnalyticsType;

public abstract class AnalyticsTypeSwitchMap {
    // Maps each AnalyticsType ordinal to its switch case index
    public static final int[] CASE_INDEX;

    static {
        // Sized to every enum constant, so any constant not set below keeps 0 and matches no case.
        int[] caseIndex = new int[AnalyticsType.values().length];
        caseIndex[AnalyticsType.CLEVERTAP.ordinal()] = 1;
        caseIndex[AnalyticsType.PAYU_ANALYTICS.ordinal()] = 2;
        caseIndex[AnalyticsType.PAYU_DEVICE_ANALYTICS.ordinal()] = 3;
        CASE_INDEX = caseIndex;
    }
}
