package com.google.ads.consent;

/**
 * Stand-in for Google's consent SDK, which no registry serves (see ConsentInformation).
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
