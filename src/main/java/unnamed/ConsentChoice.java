/*
 * Maps each consent choice to the int it is stored as and back.
 */
package unnamed;

/**
 * The stored ad consent. getValue() is what AppUtils.setAdConsent saves; any other value,
 * such as the -1 read when nothing is saved, is UNKNOWN.
 */
public enum ConsentChoice {
    UNKNOWN(0), GRANTED(1), DENIED(2), NON_EU(3);

    public final int value;

    ConsentChoice(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ConsentChoice fromValue(int value) {
        // Linear search over the four values: fromValue(3) gives NON_EU, fromValue(7) gives
        // UNKNOWN.
        for (ConsentChoice choice : values()) {
            if (choice.value == value) return choice;
        }
        return UNKNOWN;
    }
}
