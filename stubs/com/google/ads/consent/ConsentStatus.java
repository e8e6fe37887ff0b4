/*
 * Plain stand-in for the legacy Consent SDK's consent status (no consent server here).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
