/*
 * Lists the consent form versions; only PERSONALIZED exists.
 */
package unnamed;

/**
 * What the consent form asks: PERSONALIZED asks whether ads may be personalised.
 */
public enum ConsentFormVersion {
    PERSONALIZED
}
