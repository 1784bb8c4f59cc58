/*
 * Lists FEC code rates, each with a display title returned by toString and a compact form from
 * getFec, for example 3/4 and 34. isAvailableFor limits which rates a modulation system accepts.
 */
package org.solbevo.satip;

import java.util.logging.Logger;

public enum ForwardErrorCorrection {
    ONE_TWO("1/2", "12"),
    ONE_THREE("1/3", "13"),
    ONE_FOUR("1/4", "14"),
    TWO_THREE("2/3", "23"),
    TWO_FIVE("2/5", "25"),
    THREE_FOUR("3/4", "34"),
    THREE_FIVE("3/5", "35"),
    FOUR_FIVE("4/5", "45"),
    FIVE_SIX("5/6", "56"),
    SEVEN_EIGHT("7/8", "78"),
    EIGHT_NINE("8/9", "89"),
    NINE_TEN("9/10", "910");

    private static final Logger LOG = Logger.getLogger(ForwardErrorCorrection.class.getName());
    private final String fec;
    private final String title;

    private ForwardErrorCorrection(String title, String fec) {
        this.title = title;
        this.fec = fec;
    }

    @Override
    public String toString() {
        return title;
    }

    public String getFec() {
        return fec;
    }

    /**
     * DVB_S accepts 1/2, 2/3, 3/4, 5/6 and 7/8. DVB_S2 accepts every rate except 7/8, so
     * SEVEN_EIGHT passes only for DVB_S and THREE_FIVE only for DVB_S2. A null msys throws
     * NullPointerException at the switch.
     */
    public boolean isAvailableFor(ModulationSystem msys) {
        switch (msys) {
            case DVB_S:
                if (this != ONE_TWO && this != TWO_THREE && this != THREE_FOUR && this != FIVE_SIX && this != SEVEN_EIGHT) {
                    return false;
                }
                return true;
            case DVB_S2:
                if (this != ONE_TWO && this != ONE_THREE && this != ONE_FOUR && this != TWO_THREE
                        && this != TWO_FIVE && this != THREE_FOUR && this != THREE_FIVE && this != FOUR_FIVE
                        && this != FIVE_SIX && this != EIGHT_NINE && this != NINE_TEN) {
                    return false;
                }
                return true;
            default:
                LOG.warning(new StringBuilder("Unsupported ModulationSystem").append(msys).toString());
                return false;
        }
    }
}
